package pt.unl.fct.di.novasys.babel.core.adaptive;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.SelfConfigurableProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.annotations.Adaptive;
import pt.unl.fct.di.novasys.babel.core.adaptive.messages.ReconfigureMessage;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationFailed;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationSucceeded;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsReply;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsRequest;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.Reconfigure;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.internal.InternalEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Base class for protocols that are adaptive.
 * Adds the capability to handle {@link Reconfigure} and {@link GetAdaptiveFieldsRequest} requests.
 */
public abstract class AdaptiveProtocol extends SelfConfigurableProtocol {
	/**
	 * Logger used by the AdaptiveProtocol class.
	 */
	private static final Logger logger = LogManager.getLogger(AdaptiveProtocol.class);

	private static final String LOGGER_RECONFIG_REQUEST_TAG = "RECONFIG_REQUEST";
	
	/**
	 * Maps adaptive field names to their respective setter methods.
	 */
	protected final Map<String, Method> adaptiveSetters = new HashMap<>();

	private int reconfigurationChannel;

	/**
	 * Constructor for the AdaptiveProtocol class.
	 * Registers the request handlers for the {@link Reconfigure} and {@link GetAdaptiveFieldsRequest} requests.
	 * @param protoName the name of the protocol.
	 * @param protoId the ID of the protocol.
	 * @throws HandlerRegistrationException if the handler registration fails.
	 */
	public AdaptiveProtocol(String protoName, short protoId) throws HandlerRegistrationException {
		super(protoName, protoId);
		initialize();
	}

	public AdaptiveProtocol(String protoName, short protoId, BlockingQueue<InternalEvent> policy) throws HandlerRegistrationException {
		super(protoName, protoId, policy);
		initialize();
	}

	protected void registerRequestsHandlers () throws HandlerRegistrationException {
		registerRequestHandler((short) 704, (request, protoID) -> this.uponReconfigureRequest((Reconfigure) request, protoID));
		registerRequestHandler((short) 705, (request, protoID) -> this.uponGetAdaptiveFieldsRequest((GetAdaptiveFieldsRequest) request, protoID));
	}

	/**
	 * Sets the reconfiguration channel for the protocol.
	 * Registers the necessary message handlers and serializers for the {@link ReconfigureMessage}.
	 * ReconfigureMessages arriving on the channel will trigger the reconfiguration of the protocol.
	 * @param channelId the ID of the channel to be used for reconfiguration.
	 * @throws HandlerRegistrationException if the handler registration fails.
	 */
	protected void setReconfigurationChannel(int channelId) throws HandlerRegistrationException {
		getChannelOrThrow(channelId);

		this.reconfigurationChannel = channelId;
		registerMessageHandler(reconfigurationChannel, (short) 801, (msg, from, sourceProto, msgChannelId) -> this.uponReconfigureMessage((ReconfigureMessage) msg, from, sourceProto, msgChannelId));
		registerMessageSerializer(reconfigurationChannel, (short) 801, ReconfigureMessage.serializer);
	}

	/**
	 * Sets the default channel for reconfiguration.
	 * @throws HandlerRegistrationException if the handler registration fails.
	 */
	protected void setReconfigurationChannel() throws HandlerRegistrationException {
		setReconfigurationChannel(getDefaultChannel());
	}

	/**
	 * Initializes the AdaptiveProtocol by registering the request handlers and assigning setter fields.
	 * @throws HandlerRegistrationException if the handler registration fails.
	 */
	private void initialize() throws HandlerRegistrationException {
		this.reconfigurationChannel = -1;

		registerRequestsHandlers();

		// Assert and populate setter fields
		assertAndPopulateAdaptiveSetters();
	}
	
	/**
	 * Asserts that all fields annotated with {@link Adaptive} have a public setter method with a single parameter of the same type.
	 * If a field does not have a public setter method, the method will throw a {@link RuntimeException}.
	 * If a field has a setter method, it will populate the {@link #adaptiveSetters} map with the field name and setter method.
	 */
	private final void assertAndPopulateAdaptiveSetters() {
		Field[] fields = this.getClass().getDeclaredFields();
		logger.debug("Checking for adaptive fields in {} ", this.getClass().getCanonicalName());
		for (Field field : fields) {
			if (field.isAnnotationPresent(Adaptive.class)) {
				logger.debug("Found adaptive field {} of type {}", field.getName(), field.getType());
				String setterCanonicalString = getCanonicalSetterName(field.getName());
				try{
					Method setter = this.getClass().getDeclaredMethod(setterCanonicalString, typeOrWrapper(field.getType()));
					if (Modifier.isPublic(setter.getModifiers())) {
						logger.debug("Adaptive field {} has a public setter with name {}", field.getName(), setterCanonicalString);
						this.adaptiveSetters.put(field.getName(), setter);
					} else {
						throw new RuntimeException("Adaptive field " + field.getName() + " does not have a public setter method " + setterCanonicalString);
					}
				} catch (NoSuchMethodException e) {
					throw new RuntimeException("No setter method found for adaptive field " + field.getName() + ". Expected method " + setterCanonicalString + " with a single parameter of type " + typeOrWrapper(field.getType()).getCanonicalName());
				}
			}
		}
	}

	private void uponReconfigureRequest(Reconfigure request, short protoID) {
		logger.debug("{} {}", LOGGER_RECONFIG_REQUEST_TAG, request.getFields());
		logger.trace("Received reconfiguration request: {} from protocol ID {}", request, protoID);
		Iterator<Map.Entry<String, Object>> iterator = request.iterator();
		handleReconfigurations(iterator);
	}

	
	private void uponGetAdaptiveFieldsRequest (GetAdaptiveFieldsRequest request, short protoID) {
		GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder builder = getPopulatedAdaptiveFieldBuilder();
		GetAdaptiveFieldsReply reply = builder.build();
		logger.debug("Sending adaptive fields {}", reply.getFields());
		sendReply(reply, protoID);
	}
	
	protected GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder getPopulatedAdaptiveFieldBuilder () {
		GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder builder = new GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder();
		for (String fieldName : adaptiveSetters.keySet()) {
			try {
				Field field = this.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				builder.addField(fieldName, field.get(this));
			} catch (NoSuchFieldException | IllegalAccessException e) {
				logger.error("Error while trying to get value of adaptive field {}", fieldName, e);
			}
		}
		return builder;
	}
	
	private void uponReconfigureMessage(ReconfigureMessage msg, Host from, short sourceProto, int channelId) {
		logger.debug("Received reconfiguration message: {} from protocol ID {}", msg, sourceProto);
		Iterator<Map.Entry<String, Object>> iterator = msg.iterator();
		handleReconfigurations(iterator);
	}

	/**
	 * Returns the corresponding wrapper class for a given primitive type.
	 * @param type the primitive type.
	 * @return the corresponding wrapper class, or the given type if it is not a primitive type.
	 */
	public static Class <?> typeOrWrapper (Class <?> type) {
		if (!type.isPrimitive()) return type;
		else {
			Class<?> wrapper;
			switch (type.getName()) {
				case "int":
					wrapper = Integer.class;
					break;
				case "boolean":
					wrapper = Boolean.class;
					break;
				case "byte":
					wrapper = Byte.class;
					break;
				case "char":
					wrapper = Character.class;
					break;
				case "double":
					wrapper = Double.class;
					break;
				case "float":
					wrapper = Float.class;
					break;
				case "long":
					wrapper = Long.class;
					break;
				case "short":
					wrapper = Short.class;
					break;
				default:
					throw new IllegalArgumentException("Unexpected value: " + type.getName());
			}
			return wrapper;
		}
	}

	/**
	 * Triggers a ReconfigurationFailed notification with a description corresponding to the given reason.
	 * @param fieldName the name of the field being reconfigured.
	 * @param value the value with which the field was being reconfigured.
	 * @param reason the reason for the failure.
	 * @param e the exception that caused the failure, if any.
	 * @param types the types of the value which was received and the expected type of the parameter for the given adapting field.
	 */
	private void triggerFailedReconfigNotification (String fieldName, Object value, ReconfigurationFailed.Reason reason, Exception e, Class<?>... types) {
		final String msg;
		switch (reason) {
			case WRONG_PARAM_TYPE:
				msg = "The given value does not match the field " + fieldName + "'s type in " + this.getClass().getCanonicalName() + ". Expected " + types[1].getCanonicalName() + " but got " + types[0].getCanonicalName() + " instead.";
				break;
			case NON_ADAPTIVE_FIELD:
				msg = "Field " + fieldName + " is not an adaptive field in " + this.getClass().getCanonicalName();
				break;
			case UNEXPECTED:
				msg = "An unexpected error occurred while trying to reconfigure field " + fieldName + " in " + this.getClass().getCanonicalName();
				break;
			default:
				msg = null;
		}
		ReconfigurationFailed notification = new ReconfigurationFailed(fieldName, value, msg, e);
		triggerNotification(notification);
	}
	
	private String getCanonicalSetterName(String fieldName) {
		return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
	}
	
	private void handleReconfigurations(Iterator<Map.Entry<String, Object>> iterator) {
		while (iterator.hasNext()) {
			Map.Entry<String, Object> property = iterator.next();
			String fieldName = property.getKey();
			Object value = property.getValue();
			Class<?> valueType = value.getClass();
			Method setter = adaptiveSetters.get(fieldName);
			logger.debug("Trying to reconfigure field {} with value {} in protocol {}", fieldName, value, this.getClass().getCanonicalName());
			
			if (setter == null)
				triggerFailedReconfigNotification(fieldName, value, ReconfigurationFailed.Reason.NON_ADAPTIVE_FIELD, null);
			else {
				Class<?>[] paramTypes = setter.getParameterTypes();
				assert(paramTypes.length == 1);

				Class<?> paramType = paramTypes[0];
				if (!paramType.isAssignableFrom(valueType)) {
					triggerFailedReconfigNotification(fieldName, value, ReconfigurationFailed.Reason.WRONG_PARAM_TYPE, null,
									valueType, paramType);
				} else {
					try {
						setter.invoke(this, valueType.cast(value));
						triggerNotification(new ReconfigurationSucceeded(fieldName, valueType, this.getClass().getCanonicalName()));
					} catch (ClassCastException | IllegalAccessException | InvocationTargetException e) {
						triggerFailedReconfigNotification(fieldName, value, ReconfigurationFailed.Reason.UNEXPECTED, e, valueType, paramType);
					}
				}
			}
		}
	}
}
