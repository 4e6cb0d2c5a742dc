package com.sap.businessone.installer.configuration.parameters;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Interface for parameter management.
 */
public interface ParameterAccess {

  public void replicate();

  public void revert();

  /**
   * Marks all {@code parameters} as unmodifiable; the value of those parameters
   * can't be changed later.<p>
   *
   * Unmodifiable parameters then ignore all attempts of change.
   *
   * @param parameters
   *          collection (enumerable) of parameters to be locked
   */
  public void disableModification(final Collection<Parameter> parameters);

  /**
   * Arrays.asList wraps the varargs array as a fixed-size list. A call with no arguments passes an
   * empty list to the collection overload.
   */
  public default void disableModification(final Parameter... parameters) {
    disableModification(Arrays.asList(parameters));
  }

  /**
   * Marks all {@code parameters} as modifiable; the value of those parameters
   * can be changed later.
   *
   * @param parameters
   *          collection (enumerable) of parameters to be modifyable
   */
  public void enableModification(final Collection<Parameter> parameters);

  public default void enableModification(final Parameter... parameters) {
    enableModification(Arrays.asList(parameters));
  }

  /**
   * Returns true if {@code parameter} was marked as editable.
   */
  public boolean isEditable(final Parameter parameter);

  /**
   * Marks all {@code parameters} as configurable; the values of these
   * parameters
   * can be obtained and edited from the PIC.
   *
   * @param parameters
   */
  public void enableConfiguration(final Collection<Parameter> parameters);

  public default void enableConfiguration(final Parameter... parameters) {
    enableConfiguration(Arrays.asList(parameters));
  }

  /**
   * Get configurable property of a parameter
   *
   * @param parameter
   */
  public boolean isConfigurable(final Parameter parameter);

  /**
   * Returns list of values that are accepted as valid values for {@code parameter}.
   *
   * @param parameter
   *          vaild values of this parameters are returned
   * @return list of valid values for {@code parameter}
   */
  public List<String> getValidValues(final Parameter parameter);

  /**
   * Adds {@code values} to list of accepted values for {@code parameter}.
   *
   * @param parameter
   * @param values
   */
  public void addValidValues(final Parameter parameter, final Collection<String> values);

  public default void addValidValues(final Parameter parameter, final String... values) {
    addValidValues(parameter, Arrays.asList(values));
  }

  /**
   * Generates legacy values for given parameter
   *
   * @param parameter
   */
  public void addLegacyValue(final Parameter parameter, final String from, final String to);

  /**
   * Sets default {@code values} of {@code parameter}; they are applied by
   * {@link #setDefaultValue(Parameter)} or {@link #proposeDefaultValue(Parameter)}.
   *
   * @param parameter
   * @param values
   */
  public void addDefaultValue(final Parameter parameter, final Collection<String> values);

  public default void addDefaultValue(final Parameter parameter, final String... values) {
    addDefaultValue(parameter, Arrays.asList(values));
  }

  /**
   * Forcibly sets default value of {@code parameter} to its current value.
   *
   * @param parameter
   */
  public void setDefaultValue(final Parameter parameter);

  /**
   * Gets default value of parameter.
   *
   * @param parameter
   * @return default value of {@code parameter} as stored in repository
   */
  public String getDefaultValue(final Parameter parameter);

  /**
   * Proposes default value of {@code parameter} as set by
   * {@link #addDefaultValue(Parameter, Collection)}.
   *
   * @param parameter
   */
  public void proposeDefaultValue(final Parameter parameter);

  /**
   * Sets parameter state.
   *
   * @param parameter
   *          state of this parameter is set
   * @param state
   *          state to be set
   */
  public void setState(final Parameter parameter, final Parameter.ParameterState state);

  /**
   * Gets state of {@code parameter} in this repository.
   * @param parameter
   * @return state of {@code parameter}
   */
  public Parameter.ParameterState getState(final Parameter parameter);

  /**
   * Clears values of {@code parameters}.
   *
   * @param parameters
   */
  public void clear(final Parameter... parameters);

  /**
   * Sets value of {@code parameter} to {@code values}.
   *
   * @param parameter
   *          underlying parameter
   * @param values
   *          value to be set
   * @param state
   *          the state to be set
   */
  public void setValue(final Parameter parameter, final Collection<String> values, final Parameter.ParameterState state);

  /**
   * A value set without a state counts as CONFIRMED, unlike propose, which defaults to ASSUMED.
   */
  public default void setValue(final Parameter property, final Collection<String> values) {
    setValue(property, values, Parameter.ParameterState.CONFIRMED);
  }

  public default void setValue(final Parameter parameter, final String value) {
    // A single string is split on commas: "a,b" becomes ["a", "b"], so one element can never
    // contain a comma. String.split drops trailing empty parts ("a,b," gives ["a", "b"]), an empty
    // string gives [""], and null throws NullPointerException. A call with exactly one String
    // argument resolves here, not to the varargs overload.
    setValue(parameter, Arrays.asList(value.split(",")));
  }

  /**
   * Varargs elements are taken as given and not split. ("a,b", "c") stores two elements, the first
   * holding a comma.
   */
  public default void setValue(final Parameter parameter, final String... values) {
    setValue(parameter, Arrays.asList(values));
  }

  /**
   * The chars become a String and then go through the comma split. A password containing ',' is
   * therefore stored as several elements. A null array throws NullPointerException.
   */
  public default void setValue(final Parameter parameter, final char[] value) {
    setValue(parameter, String.valueOf(value));
  }

  /**
   * Stored as the text "true" or "false", and so goes through the comma split like any single
   * string.
   */
  public default void setValue(final Parameter parameter, final boolean value) {
    setValue(parameter, String.valueOf(value));
  }

  /**
   * Stored as decimal text: 1024 becomes "1024" and -1 becomes "-1".
   */
  public default void setValue(final Parameter parameter, final long value) {
    setValue(parameter, String.valueOf(value));
  }

  /**
   * Copies the current value of source, re-split on commas, and marks it CONFIRMED.
   */
  public default void setValue(final Parameter parameter, final Parameter source) {
    setValue(parameter, getValue(source));
  }

  /**
   * Proposes {@code value} of {@code parameter} to be set with the given
   * {@code state}.
   *
   * @param parameter
   * @param value
   * @param state
   */
  public void propose(final Parameter parameter, final String value, final Parameter.ParameterState state);

  /**
   * Proposals made without a state are recorded as ASSUMED, so a later confirmation can tell them
   * apart from values the user set.
   */
  public default void propose(final Parameter parameter, final String value) {
    propose(parameter, value, Parameter.ParameterState.ASSUMED);
  }

  public default void propose(final Parameter parameter, final boolean value) {
    propose(parameter, String.valueOf(value));
  }

  public default void propose(final Parameter parameter, final long value) {
    propose(parameter, String.valueOf(value));
  }

  /**
   * Proposes the current value of the other parameter, read through getValue, as a single string.
   */
  public default void propose(final Parameter parameter, final Parameter value) {
    propose(parameter, getValue(value));
  }

  /**
   * Returns a current value of {@code parameter}.
   *
   * @param parameter
   *          parameter to be retrieved
   * @return value of {@code parameter}
   */
  public String getValue(final Parameter parameter);

  public String getValue(final Parameter parameter, final String defaultValue);

  public String getOriginalValue(final Parameter parameter);

  public boolean asBoolean(final Parameter parameter);

  public long asLong(final Parameter parameter);

  /**
   * Returns a current value of {@code parameter} as a list. Method assumes that
   * parameter is of type list.
   *
   * @param parameter
   *          parameter to be retrieved
   * @return value of {@code parameter}
   */
  public List<String> asList(final Parameter parameter);

  /**
   * TreeSet sorts in natural order and drops duplicates: ["b", "a", "b"] becomes {"a", "b"}.
   * Element order from asList is lost, and a null element throws NullPointerException.
   */
  public default Set<String> asSet(final Parameter parameter) {
    return new TreeSet<>(asList(parameter));
  }

  /**
   * Stores {@code value} as the value of {@code parameter} as XML.
   *
   * @param parameter
   *          parameter to hold representation of value argument
   * @param value
   *          value to be stored
   */
  public <T> void marshal(final Parameter parameter, final T value);

  public <T> T unmarshal(final Parameter parameter, final Class<T> clazz);

  public <T> T unmarshalOrNew(final Parameter parameter, final Class<T> clazz);

  /**
   * Stores {@code value} as the value of {@code parameter} as serialized object.
   *
   * @param parameter
   *          parameter to hold representation of value argument
   * @param value
   *          value to be stored
   */
  public <T extends Serializable> void serialize(final Parameter parameter, final T value);

  /**
   * Retrieves the value of {@code parameter} as serialized object.
   *
   * @param parameter
   *          parameter holding representation of the value
   * @param clazz
   *          type of class holding serialized value
   */
  public <T extends Serializable> Optional<T> deserialize(final Parameter parameter, final Class<T> clazz);

  /**
   * Returns true if value of underlying parameter was modified.
   *
   * @param parameter
   * @return true if parameter was modified
   */
  public boolean wasModified(final Parameter parameter);

  /**
   * Returns true if value of parameter is empty (i.e. null or an empty string).
   *
   * @param parameter
   *          parameter to be tested
   * @return true if underlying value is empty
   */
  public boolean isEmpty(final Parameter parameter);

  /**
   * Returns true if {@code parameter} has a value.
   *
   * @param parameter
   */
  public boolean hasValue(final Parameter parameter);

  /**
   * Returns true if there is any parameter with null or empty string in
   * repository.
   *
   * @return true if there is any parameter with null or empty string
   */
  public default boolean anyEmpty(final Collection<Parameter> parameters) {
    // anyMatch on an empty collection returns false, so no parameters means nothing is empty.
    return parameters.stream().anyMatch(this::isEmpty);
  }

  /**
   * With no arguments this returns false, matching the collection form.
   */
  public default boolean anyEmpty(final Parameter... parameters) {
    return anyEmpty(Arrays.asList(parameters));
  }

  /**
   * Returns true if all parameters have null or empty string as a value.
   *
   * @return true if all parameters have null or empty string as a value
   */
  public default boolean allEmpty(final Collection<Parameter> parameters) {
    // allMatch on an empty collection returns true, so allEmpty() with no parameters is true.
    return parameters.stream().allMatch(this::isEmpty);
  }

  /**
   * With no arguments this returns true, matching the collection form.
   */
  public default boolean allEmpty(final Parameter... parameters) {
    return allEmpty(Arrays.asList(parameters));
  }

  /**
   * Compare values of {@code parameter} with value of current repository to
   * specified ones.
   *
   * @param values
   *          values to compare with underlying value of {@code parameter}
   * @return true if underlying value equals to {@code values} argument
   */
  public boolean compare(final Parameter parameter, Collection<String> values);

  public boolean compare(final Parameter parameter, final String... values);

  /**
   * Compare values of two parameters.
   *
   * @param first
   *          compared parameter
   * @param second
   *          another compared parameter
   * @return true if {@code first.getValue()} equals with {@code second.getValue()}
   */
  public boolean compare(final Parameter first, final Parameter second);

  /**
   * Returns string representation of the underlying value.
   *
   * @param delimiter
   * @param elements
   * @return string representation of the underlying value
   */
  public String toString(final String delimiter, final Object... elements);
}
