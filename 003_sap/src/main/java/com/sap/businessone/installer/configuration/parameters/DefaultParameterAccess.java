/*
 * Stores installer parameter values and per-parameter flags in two parallel stacks of maps. The
 * top layer is the live working state, and the bottom layer keeps values as they stood before any
 * replicate. Entries are created on first access, so every lookup yields an object even for
 * parameters never set. replicate pushes copies of both top layers and revert pops them, giving a
 * checkpoint that can be rolled back; writes go through setValue, which logs, enforces editability
 * and records a state. Values can also be stored as marshalled text or as Base64 Java
 * serialization, with a class filter on reading.
 */
package com.sap.businessone.installer.configuration.parameters;

import com.sap.businessone.installer.configuration.parameters.Parameter.ParameterState;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DefaultParameterAccess implements ParameterAccess {
	private static final WizardLogger LOGGER = LoggerFactory.getLogger(DefaultParameterAccess.class);

	/**
	 * Classes whose names start with this prefix pass the deserialization filter below.
	 */
	private static final String INSTALLER_PACKAGE_PREFIX = "com.sap.businessone.installer.";

	private final LoggingContext loggingContext;

	/**
	 * The bottom element (index 0) is the baseline used by getOriginalValue and wasModified;
	 * peek() is the working layer every other read and write uses.
	 */
	private final Stack<Map<Parameter, ParameterData>> data;
	private final Stack<Map<Parameter, ParameterProperties>> properties;

	public DefaultParameterAccess(LoggingContext context) {
		this.loggingContext = context;

		this.data = new Stack<>();
		// Seeding one empty layer keeps peek() and get(0) from failing before any replicate, and
		// revert never pops below it.
		this.data.add(new HashMap<>());

		this.properties = new Stack<>();
		this.properties.add(new HashMap<>());
	}

	/**
	 * Like dataOf(key) but on a chosen layer; it also inserts an empty entry into that layer when
	 * the key is missing.
	 */
	private ParameterData dataOf(int index, Parameter key) {
		return this.data.get(index).computeIfAbsent(key, x -> new ParameterData());
	}

	private ParameterData dataOf(Parameter key) {
		return this.data.peek().computeIfAbsent(key, x -> new ParameterData());
	}

	/**
	 * Flags always come from the top layer, so flags changed after a replicate are discarded by
	 * revert.
	 */
	private ParameterProperties propertiesOf(Parameter key) {
		return this.properties.peek().computeIfAbsent(key, x -> new ParameterProperties());
	}

	private Stream<ParameterProperties> propertiesOf(Collection<Parameter> keys) {
		return keys.stream().map(this::propertiesOf);
	}

	@Override
	public void disableModification(Collection<Parameter> keys) {
		this.propertiesOf(keys).forEach(x -> x.editable(false));
	}

	@Override
	public void enableModification(Collection<Parameter> keys) {
		this.propertiesOf(keys).forEach(x -> x.editable(true));
	}

	@Override
	public boolean isEditable(Parameter key) {
		return this.propertiesOf(key).editable();
	}

	@Override
	public void enableConfiguration(Collection<Parameter> keys) {
		this.propertiesOf(keys).forEach(x -> x.configurable(true));
	}

	@Override
	public boolean isConfigurable(Parameter key) {
		return this.propertiesOf(key).configurable();
	}

	@Override
	public List<String> getValidValues(Parameter key) {
		return this.dataOf(key).validValues();
	}

	@Override
	public void addValidValues(Parameter key, Collection<String> values) {
		this.dataOf(key).addValidValues(values);
	}

	@Override
	public void addLegacyValue(Parameter key, String oldValue, String newValue) {
		this.dataOf(key).setReplacement(oldValue, newValue);
	}

	@Override
	public void addDefaultValue(Parameter key, Collection<String> values) {
		this.dataOf(key).defaultValue(values);
	}

	@Override
	public String getDefaultValue(Parameter key) {
		// Multiple default values come back as one comma-joined string, e.g. defaults a and b give
		// "a,b".
		return String.join(",", this.dataOf(key).defaultValue());
	}

	@Override
	public void setDefaultValue(Parameter key) {
		this.setValue(key, this.dataOf(key).defaultValue());
	}

	@Override
	public void proposeDefaultValue(Parameter key) {
		// Unlike setDefaultValue, which stores the defaults as a collection, this proposes them as
		// a single comma-joined string, and it only takes effect when the current value is empty.
		this.propose(key, String.join(",", this.dataOf(key).defaultValue()));
	}

	@Override
	public void replicate() {
		// Each entry is rebuilt through the copy constructor, so the new top layer holds new
		// objects; revert can then drop it while the layer beneath still has its earlier objects.
		data.push(data.peek().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> new ParameterData(e.getValue()))));

		this.properties.push(this.properties.peek().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> new ParameterProperties(e.getValue()))));
	}

	@Override
	public void revert() {
		// The stacks are checked separately, but replicate always pushes to both, so their sizes
		// stay equal when only these methods change them.
		if (this.data.size() > 1) {
			this.data.pop();
		}

		if (this.properties.size() > 1) {
			this.properties.pop();
		}
	}

	@Override
	public void setState(Parameter key, ParameterState value) {
		this.propertiesOf(key).state(value);
	}

	@Override
	public ParameterState getState(Parameter key) {
		return this.propertiesOf(key).state();
	}

	@Override
	public void clear(Parameter... keys) {
		// Writes straight to the data, skipping the editability check, the logging and the state
		// update done by setValue.
		Arrays.stream(keys).map(this::dataOf).forEach(x -> x.set(""));
	}

	@Override
	public void setValue(Parameter key, Collection<String> values, ParameterState state) {
		try {
			// For sensitive or compound parameters the values are handed to SecuritySanitizer,
			// which processes the log line; for every other parameter it gets an empty list.
			Collection<String> sensitiveValues = key.isSensitive() || key.isCompound() ? values : Collections.emptyList();

			LOGGER.log(this.loggingContext, Level.FINEST, SecuritySanitizer.forValues(sensitiveValues)
					.process(String.format("Parameter <%s>.setValue(%s)", key, String.join(", ", values))));

			// A non-editable parameter keeps its old value; the exception is caught below and only
			// logged, so callers get no failure signal.
			if (!this.isEditable(key)) {
				throw new IllegalStateException("Value cannot be modified!");
			}

			this.dataOf(key).set(values);
			// The state is recorded only after the value was stored, so a rejected value leaves
			// the state unchanged as well.
			this.propertiesOf(key).state(state);
		} catch (IllegalArgumentException ex) {
			LOGGER.severe(this.loggingContext, String.format("Parameter <%s>: Value {%s} is invalid!", key, ex.getMessage()));
		} catch (IllegalStateException ex) {
			LOGGER.severe(this.loggingContext, String.format("Parameter <%s>: %s", key, ex.getMessage()));
		}
	}

	@Override
	public void propose(Parameter key, String value, ParameterState state) {
		// Blank, whitespace-only or never-set values count as empty and are overwritten; any other
		// existing value is left alone.
		if (this.isEmpty(key)) {
			this.setValue(key, Collections.singleton(value), state);
		}
	}

	@Override
	public String getValue(Parameter key) {
		return this.dataOf(key).asString();
	}

	@Override
	public String getValue(Parameter key, String alternative) {
		return this.dataOf(key).asStringOr(alternative);
	}

	@Override
	public String getOriginalValue(Parameter key) {
		// Reads the bottom layer, i.e. the value as it stood before the first replicate.
		return this.dataOf(0, key).asString();
	}

	@Override
	public boolean asBoolean(Parameter key) {
		// Only "true" in any letter case yields true; empty or any other text gives false.
		return Boolean.parseBoolean(this.getValue(key));
	}

	@Override
	public long asLong(Parameter key) {
		// An empty value yields 0 instead of a parse error, but non-numeric text still throws
		// NumberFormatException.
		return this.isEmpty(key) ? 0 : Long.parseLong(this.getValue(key));
	}

	@Override
	public List<String> asList(Parameter key) {
		return this.dataOf(key).asList();
	}

	@Override
	public <T> void marshal(Parameter key, T object) {
		this.setValue(key, InstallerUtils.marshal(object));
	}

	@Override
	public <T> T unmarshal(Parameter key, Class<T> targetClass) {
		return InstallerUtils.unmarshal(targetClass, this.getValue(key));
	}

	@Override
	public <T> T unmarshalOrNew(Parameter key, Class<T> targetClass) {
		return InstallerUtils.unmarshalOrNew(targetClass, getValue(key));
	}

	@Override
	public <T extends Serializable> void serialize(Parameter key, T object) {
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
			try (ObjectOutputStream objectStream = new ObjectOutputStream(byteStream)) {
				// A non-serializable object graph makes writeObject throw an IOException, which
				// the empty catch below swallows, leaving the parameter unchanged.
				objectStream.writeObject(object);

				// Flushing before toByteArray pushes the object stream's buffered bytes into the
				// byte array; without it the encoded value could be cut short.
				objectStream.flush();

				byte[] bytes = byteStream.toByteArray();

				String value = Base64.getEncoder().encodeToString(bytes);

				this.setValue(key, value);
			}
		} catch (@SuppressWarnings("unused") IOException ex) {

		}
	}

	@Override
	public <T extends Serializable> Optional<T> deserialize(Parameter key, Class<T> targetClass) {
		String value = this.getValue(key);

		// An empty value decodes to zero bytes; building the object stream then fails while
		// reading the stream header, and the method returns Optional.empty().
		byte[] bytes = Base64.getDecoder().decode(value);

		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes)) {
			try (ObjectInputStream objectStream = restrictedObjectStream(byteStream, targetClass)) {
				Object object = objectStream.readObject();

				// A stored null object gives Optional.empty().
				return Optional.ofNullable(targetClass.cast(object));
			}
		} catch (@SuppressWarnings("unused") IOException | ClassNotFoundException e) {
			return Optional.empty();
		}
	}

	/**
	 * Lets each class named in the stream through only if, after stripping array dimensions, it is
	 * primitive, assignable to targetClass, under java. or under the installer prefix. E.g.
	 * int[][] reduces to int and passes. A rejected class raises InvalidClassException, an
	 * IOException that deserialize turns into Optional.empty().
	 */
	private static ObjectInputStream restrictedObjectStream(InputStream in, Class<?> targetClass) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// super.resolveClass loads the class first, and the name check then runs on the
				// loaded type.
				Class<?> resolved = super.resolveClass(desc);
				Class<?> type = resolved;
				while (type.isArray()) {
					type = type.getComponentType();
				}
				String name = type.getName();
				if (type.isPrimitive() || targetClass.isAssignableFrom(type) || name.startsWith("java.")
						|| name.startsWith(INSTALLER_PACKAGE_PREFIX)) {
					return resolved;
				}
				throw new InvalidClassException(desc.getName(), "Class is not permitted in parameter values");
			}
		};
	}

	@Override
	public boolean wasModified(Parameter key) {
		// Compares the bottom layer's string with the top layer's, so it reports changes since the
		// first checkpoint, not since the latest replicate.
		String original = this.getOriginalValue(key);
		String current = this.getValue(key);

		return !original.equals(current);
	}

	@Override
	public boolean isEmpty(Parameter key) {
		return this.getValue(key).trim().isEmpty();
	}

	@Override
	public boolean hasValue(Parameter key) {
		return !this.isEmpty(key);
	}

	@Override
	public boolean compare(Parameter key, Collection<String> values) {
		// A null or empty candidate list never matches, even when the value itself is empty.
		if (values == null || values.isEmpty()) {
			return false;
		}

		// Each candidate is checked against the parameter's valid values first; the first invalid
		// one is logged and thrown as IllegalArgumentException, ending the call.
		values.stream().filter(value -> !this.dataOf(key).isValid(value)).map(
				value -> String.format("Parameter <%s> can never have value [%s]!", key, value)).forEach(msg -> {
					LOGGER.log(this.loggingContext, Level.SEVERE, msg);

					throw new IllegalArgumentException(msg);
				});

		// E.g. current value "B" with candidates "A" and "B" returns true; matching is exact on
		// the whole string.
		return values.contains(this.getValue(key));
	}

	@Override
	public boolean compare(Parameter key, String... values) {
		if (values == null || values.length == 0) {
			return false;
		}

		return this.compare(key, Arrays.asList(values));
	}

	@Override
	public boolean compare(Parameter first, Parameter second) {
		// Uses the second parameter's current value as the only candidate, so it must also be a
		// valid value for the first parameter or the call throws.
		return this.compare(first, this.getValue(second));
	}

	@Override
	public String toString(String format, Object... arguments) {
		// Parameter arguments are replaced by their current value strings before formatting; all
		// other arguments pass through unchanged.
		Object[] modifiedArguments = Arrays.stream(arguments)
				.map(x -> x instanceof Parameter ? this.getValue((Parameter) x) : x).toArray();

		return String.format(format, modifiedArguments);
	}

}
