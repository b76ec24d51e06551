package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/*
Timer used to perform a continuous-time random walk when Sample and Collide algorithm is active
 */
public class ContinuousTimeRandomWalkTimer extends ProtoTimer {

    public static final short TimerCode = 2401;

    private static ContinuousTimeRandomWalkTimer instance;

    private ContinuousTimeRandomWalkTimer() {
        super(TimerCode);
    }

    public static ContinuousTimeRandomWalkTimer getInstance() {
        if (instance == null) {
            instance= new ContinuousTimeRandomWalkTimer();
        }
        return instance;
    }
    /**
     * Returns this object instead of a copy. The timer holds no state, so every scheduled firing
     * shares the single instance from getInstance.
     */
    @Override
    public ProtoTimer clone() {
        return this;
    }
}
