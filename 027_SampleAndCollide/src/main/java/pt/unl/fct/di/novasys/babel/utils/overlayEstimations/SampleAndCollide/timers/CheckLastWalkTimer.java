/*
 * Supplies a single timer object, tagged with code 2404, for checking the last walk; the
 * constructor is private, so getInstance hands out the one shared object.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class CheckLastWalkTimer extends ProtoTimer {
    public static final short TimerCode = 2404;
    private static CheckLastWalkTimer instance;

    private CheckLastWalkTimer() {
        super(TimerCode);
    }

    /**
     * Creates the instance on the first call, then returns that same object on every later call.
     */
    public static CheckLastWalkTimer getInstance(){
        if(instance == null)
            instance = new CheckLastWalkTimer();
        return instance;
    }


    // Stateless singleton, so the shared instance serves as its own clone.
    @Override
    public ProtoTimer clone() {
        return this;
    }
}
