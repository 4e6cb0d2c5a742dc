package com.sap.businessone.installer.wizard.requirement;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Requirement that tests a set of parameters against the wizard configuration through a predicate.
 * The set is an EnumSet, so duplicates collapse and iteration follows declaration order.
 */
public class ParameterRequirement implements Requirement {

	private EnumSet<Parameter> parameters;
	private BiPredicate<Configuration, Collection<Parameter>> predicate;

	/**
	 * The parameters are copied; a null collection or null element throws.
	 */
	private ParameterRequirement(Collection<Parameter> parameters,
			BiPredicate<Configuration, Collection<Parameter>> predicate) {
		this.parameters = EnumSet.noneOf(Parameter.class);
		this.parameters.addAll(parameters);
		this.predicate = predicate;
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE only if parameter's current value matches at least one of
	 * the {@code allowedValues}. If the list of allowed values is empty, the requirement is evaluated TRUE if the
	 * parameter has a value.
	 *
	 * @param parameter     parameter to be checked against allowed values
	 * @param allowedValues list of possible values of the parameter
	 */
	@Deprecated
	public ParameterRequirement(Parameter parameter, Collection<String> allowedValues) {
		this.parameters = EnumSet.noneOf(Parameter.class);
		this.parameters.add(parameter);
		// Single-parameter predicates read the only element of the set.
		this.predicate = allowedValues.isEmpty()
				? (c, p) -> c.parameters().hasValue(p.iterator().next())
				: (c, p) -> c.parameters().compare(p.iterator().next(), allowedValues);
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE only if parameter's current value matches at least one of
	 * the {@code allowedValues}. If there are no values passed, the requirement is evaluated TRUE if the parameter has
	 * a value.
	 *
	 * @param parameter     parameter to be checked against allowed values
	 * @param allowedValues list of possible values of the parameter
	 */
	@Deprecated
	public ParameterRequirement(Parameter parameter, String... allowedValues) {
		// A null array is rejected with a message. Passing no values selects the has-value check.
		this(parameter, Arrays.asList(Objects.requireNonNull(allowedValues, "Array of values shouldn't be null!")));
	}

	/**
	 * An empty collection is rejected here, whereas the deprecated constructor treats it as a
	 * has-value check.
	 */
	public static ParameterRequirement allowingValue(Parameter parameter, Collection<String> compareValues) {
		if (compareValues.isEmpty()) {
			throw new IllegalArgumentException("No value was provided!");
		}
		return new ParameterRequirement(
				Collections.singleton(parameter),
				(c, p) -> c.parameters().compare(p.iterator().next(), compareValues));
	}

	/**
	 * An empty argument list throws through the collection overload.
	 */
	public static ParameterRequirement allowingValue(Parameter parameter, String... compareValues) {
		return ParameterRequirement.allowingValue(parameter, Arrays.asList(compareValues));
	}

	/**
	 * True when the parameter's value matches none of compareValues.
	 */
	public static ParameterRequirement disallowingValue(Parameter parameter, Collection<String> compareValues) {
		if (compareValues.isEmpty()) {
			throw new IllegalArgumentException("No value was provided!");
		}
		return new ParameterRequirement(
				Collections.singleton(parameter),
				(c, p) -> !c.parameters().compare(p.iterator().next(), compareValues));
	}

	public static ParameterRequirement disallowingValue(Parameter parameter, String... compareValues) {
		return ParameterRequirement.disallowingValue(parameter, Arrays.asList(compareValues));
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE if any of the parameters has a value.
	 *
	 * @param parameters parameters to check for emptiness
	 */
	public static ParameterRequirement allowingAnyValue(Parameter... parameters) {
		// With no parameters, anyMatch yields false.
		return new ParameterRequirement(
				Arrays.asList(parameters),
				(c, p) -> p.stream().anyMatch(c.parameters()::hasValue));
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE if any of the parameters has an empty value.
	 *
	 * @param parameters parameters to check for emptiness
	 */
	public static ParameterRequirement allowingAnyEmpty(Parameter... parameters) {
		return new ParameterRequirement(
				Arrays.asList(parameters),
				(c, p) -> p.stream().anyMatch(c.parameters()::isEmpty));
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE only if all the parameters have an empty value.
	 *
	 * @param parameters parameters to check for emptiness
	 */
	public static ParameterRequirement allowingAllEmpty(Parameter... parameters) {
		// With no parameters, allMatch yields true.
		return new ParameterRequirement(
				Arrays.asList(parameters),
				(c, p) -> p.stream().allMatch(c.parameters()::isEmpty));
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE if any of the parameters was modified from its initial
	 * value.
	 *
	 * @param parameters parameters to check
	 */
	public static ParameterRequirement allowingAnyChange(Parameter... parameters) {
		return new ParameterRequirement(
				Arrays.asList(parameters),
				(c, p) -> p.stream().anyMatch(c.parameters()::wasModified));
	}

	/**
	 * Creates a parameter requirement that is evaluated TRUE if the wizard is not reconfiguration-purposed, or else if
	 * any of the parameters is configurable.
	 *
	 * @param parameters parameters to check
	 */
	public static ParameterRequirement allowingConfigurability(Parameter... parameters) {
		// Purposes other than reconfiguration pass without checking parameters. With no
		// parameters, reconfiguration always fails.
		return new ParameterRequirement(
				Arrays.asList(parameters),
				(c, p) -> !c.options().wizardPurpose().equals(InstallWizard.WizardPurpose.RECONFIGURATION)
						|| p.stream().anyMatch(c.parameters()::isConfigurable));
	}

	@Override
	public boolean evaluate(WizardContext context) {
		// The configuration is read from the context on every call, so results follow later
		// parameter changes.
		return this.predicate.test(context.configuration(), this.parameters);
	}
}
