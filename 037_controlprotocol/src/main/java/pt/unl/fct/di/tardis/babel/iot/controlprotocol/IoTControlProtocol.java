/*
 * Drives a Grove LED matrix and a Grove LCD from a Babel protocol. The constructor builds a Pi4J
 * context, opens both devices (leaving either null if it fails to open), paints the matrix red and
 * registers the handlers; init then shows a logo and a welcome text. Requests put an animation,
 * emoji, solid color or text on the devices, and a channel-available notification turns the matrix
 * green. Each identifiable-message notification adds one colored pixel to a running picture kept
 * in lastState and the cursor fields, and every handler skips its device when it is null.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol;

import com.github.yafna.raspberry.grovepi.pi4j.GroveLcdPi4J;
import com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix;
import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalInputProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalOutputProvider;
import com.pi4j.plugin.pigpio.provider.pwm.PiGpioPwmProvider;
import com.pi4j.plugin.pigpio.provider.serial.PiGpioSerialProvider;
import com.pi4j.plugin.pigpio.provider.spi.PiGpioSpiProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.IdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowAnimationRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowEmojiRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowTextRequest;

public class IoTControlProtocol extends GenericProtocol {
	
	private static final Logger logger = LogManager.getLogger(IoTControlProtocol.class);
	
	/**
	 * Base id; the request ids are PROTO_ID plus 1 to 3, and the color request is registered under
	 * 8004, one past them.
	 */
	public static final short PROTO_ID = 8000;
	public static final String PROTO_NAME = "IoTControlProtocol"; 	
	
	private final Context pi4j;
	
	/**
	 * Null when the constructor could not open the device; every handler checks for null first, so
	 * the protocol keeps running with either device missing.
	 */
	private GroveLedMatrix matrix;
	private GroveLcdPi4J lcd;
	
	/**
	 * Matrix snapshot that init shows through loadSnapshot, replacing the red fill set in the
	 * constructor.
	 */
	private final byte[] tardisLogo = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, 
												   -1, -1, -73, -114, -82, -6, -1, -1, 
												   -1, -73, 106, -114, -82, -47, -6, -1, 
												   -1, 78, 106, -78, -46, -51, -15, -1, 
												   -1, 78, 69, -114, -82, -51, -15, -1, 
												   -1, -73, 69, -114, -83, -51, -6, -1, 
												   -1, -1, -73, -114, -82, -6, -1, -1, 
													-1, -1, -1, -1, -1, -1, -1, -1};

	
	/**
	 * Picture built from message notifications; it is restored before each new pixel is drawn and
	 * read back afterwards.
	 */
	private byte[] lastState;
	/**
	 * Nine values; the message handler picks one with an index in 0..8 derived from the message
	 * id.
	 */
	private byte[] colors = new byte[] { 82, 0, 127, -61, 24, -36, -86, 18, -2 };
	/**
	 * Cursor of the next pixel to light; the message handler advances it.
	 */
	private int currentX;
	private int currentY;
	private int maxCoordinate;
	
	public IoTControlProtocol() throws HandlerRegistrationException {
		super(PROTO_NAME, PROTO_ID);
		
		PiGpio piGpio = PiGpio.newNativeInstance();
		
		// Auto-detection is off and the platform lists no providers of its own, so only the
		// providers added here are used. I2C goes through Linux fs instead of pigpio.
		// Off a Raspberry Pi the JVM's shared context with pi4j's mock providers is used instead.
		this.pi4j = !Pi4JContexts.isRaspberryPi() ? Pi4JContexts.get() : Pi4J.newContextBuilder()
		            .noAutoDetect()
		            .add(new RaspberryPiPlatform() {
		                @Override
		                protected String[] getProviders() {
		                    return new String[]{};
		                }
		            })
		            .add(PiGpioDigitalInputProvider.newInstance(piGpio),
		            		PiGpioDigitalOutputProvider.newInstance(piGpio),
		            		PiGpioPwmProvider.newInstance(piGpio),
		            		PiGpioSerialProvider.newInstance(piGpio),
		            		PiGpioSpiProvider.newInstance(piGpio),
		            		LinuxFsI2CProvider.newInstance())
		            .build();
		
		try {
			this.matrix = new GroveLedMatrix(pi4j);
		} catch (IOException e) {
			logger.error("Could not initialize the LedMatrix: ", e);
			matrix = null;
		}
		
		try {
			this.lcd = new GroveLcdPi4J(pi4j);
		} catch (IOException e) {
			logger.error("Could not initialize the LCD: ", e);
			lcd = null;
		}
		
		if(matrix != null) {
			matrix.clearDisplay();
			// Taken after clearing but before the red fill, so the first message restores a blank
			// matrix plus its one pixel, not red.
			this.lastState = matrix.getSnapshot();
			matrix.setAllColor((byte) 0xFF, (byte) 0, (byte) 0);
		}
		
		// Each lambda casts to its request class, so a request sent under one of these ids must be
		// of that class.
		registerRequestHandler(ShowAnimationRequest.REQUEST_ID, (req, proto) -> handleShowAnimationRequest((ShowAnimationRequest)req, proto));
		registerRequestHandler(ShowEmojiRequest.REQUEST_ID, (req, proto) -> handleShowEmojiRequest((ShowEmojiRequest)req, proto));
		registerRequestHandler(ShowTextRequest.REQUEST_ID, (req, proto) -> handleShowTextRequest((ShowTextRequest)req, proto));
		registerRequestHandler((short) 8004, (req, proto) -> handleSetDisplayRequest((SetDisplayColorRequest)req, proto));
		
		// These casts likewise assume that notifications with ids 1 and 502 are of the types
		// named.
		subscribeNotification((short) 1, (not, proto) -> handleChannelAvailableNotificaiton((ChannelAvailableNotification)not, proto));
		subscribeNotification((short) 502, (not, proto) -> handleIdentifiableMessageNotification((IdentifiableMessageNotification)not, proto));
	
		// With maxCoordinate 8 the cursor covers 8 × 8 positions before wrapping.
		this.currentX = 0;
		this.currentY = 0;
		this.maxCoordinate = 8;
		
	}
	
	/**
	 * Runs after the constructor, so the logo replaces the red fill.
	 */
	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
		if(matrix != null)
			matrix.loadSnapshot(tardisLogo);
		if(lcd != null)
			lcd.setText("Welcome to the TaRDIS messaging app with IoT example... hold on...");
	}
	

	private void handleShowAnimationRequest(ShowAnimationRequest req, short protoId) {
		if(matrix != null)
			matrix.displayColorAnimation(req.getAnimation());
	}
	
	private void handleShowEmojiRequest(ShowEmojiRequest req, short protoId) {
		if(matrix != null)
			matrix.displayEmoji(req.getEmoji());
	}
	
	private void handleShowTextRequest(ShowTextRequest req, short protoId) {
		if(lcd != null)
			lcd.setText(req.getText());
	}
	
	private void handleChannelAvailableNotificaiton(ChannelAvailableNotification not, short protoId) {
		if(matrix != null)
			matrix.setAllColor((byte) 0, (byte) 0xFF, (byte) 0);
	}
	

	private void handleSetDisplayRequest(SetDisplayColorRequest req, short protoId) {
		// Casting to byte keeps only the low 8 bits, so a channel value of 255 is sent as 0xFF and
		// 256 as 0.
		if(matrix != null)
			matrix.setAllColor((byte) req.getRed(), (byte) req.getGreen(), (byte) req.getBlue());
	}

	private void handleIdentifiableMessageNotification(IdentifiableMessageNotification not, short portoId) {
		if(matrix != null) {
			// Derive a color from the message id and light the next pixel in row order
			int color = Math.abs(((int)(not.getMessage().getMID().getMostSignificantBits() % 16000) + (int)(not.getMessage().getMID().getLeastSignificantBits() % 16000)) % colors.length);
			// Restoring first discards anything that emoji, animation or color requests drew since
			// the last message.
			matrix.loadSnapshot(lastState);
			// If setPixelColor throws, the stack trace is printed and the cursor still advances,
			// so that position stays unlit.
			try {
				matrix.setPixelColor(currentX, currentY, colors[color]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The second coordinate advances first; at 8 it resets and the first one advances,
			// wrapping back to (0,0) after 64 messages.
			currentY++;
			if(currentY == maxCoordinate) {
				currentY = 0;
				currentX++;
				if(currentX == maxCoordinate) {
					currentX = 0;
				}
			}
			// Read back so the next message starts from this picture.
			lastState = matrix.getSnapshot();
		}
	}
	
}
