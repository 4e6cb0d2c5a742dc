/*
 * Builds a JPQL string from the request on an EntityContext and stores it on the context with
 * setJPQLQuery, for the commands that run the query. It starts from the entity set's JPA entity as
 * t0, narrows it by the key, and for a navigation or $links request joins the navigation property
 * as t1, so the filter, the skip token and the ordering all apply to the joined target type.
 * $filter, $orderby and the skip token arrive as OData expression trees in service names. toJava
 * rewrites them through javaPath into the entity's Java property names and escapes text literals,
 * and JPQLGenerator prints them against the chosen alias. The command always returns false, so the
 * chain goes on.
 */
package com.sap.odataframework.core.command.support.query;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.expression.AddExpression;
import com.sap.businessone.odata4j.expression.AndExpression;
import com.sap.businessone.odata4j.expression.BinaryCommonExpression;
import com.sap.businessone.odata4j.expression.BoolCommonExpression;
import com.sap.businessone.odata4j.expression.BoolParenExpression;
import com.sap.businessone.odata4j.expression.CeilingMethodCallExpression;
import com.sap.businessone.odata4j.expression.CommonExpression;
import com.sap.businessone.odata4j.expression.ConcatMethodCallExpression;
import com.sap.businessone.odata4j.expression.DayMethodCallExpression;
import com.sap.businessone.odata4j.expression.DivExpression;
import com.sap.businessone.odata4j.expression.EndsWithMethodCallExpression;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.expression.EqExpression;
import com.sap.businessone.odata4j.expression.Expression;
import com.sap.businessone.odata4j.expression.FloorMethodCallExpression;
import com.sap.businessone.odata4j.expression.GeExpression;
import com.sap.businessone.odata4j.expression.GtExpression;
import com.sap.businessone.odata4j.expression.HourMethodCallExpression;
import com.sap.businessone.odata4j.expression.IndexOfMethodCallExpression;
import com.sap.businessone.odata4j.expression.LeExpression;
import com.sap.businessone.odata4j.expression.LengthMethodCallExpression;
import com.sap.businessone.odata4j.expression.LtExpression;
import com.sap.businessone.odata4j.expression.MinuteMethodCallExpression;
import com.sap.businessone.odata4j.expression.ModExpression;
import com.sap.businessone.odata4j.expression.MonthMethodCallExpression;
import com.sap.businessone.odata4j.expression.MulExpression;
import com.sap.businessone.odata4j.expression.NeExpression;
import com.sap.businessone.odata4j.expression.NegateExpression;
import com.sap.businessone.odata4j.expression.NotExpression;
import com.sap.businessone.odata4j.expression.OrExpression;
import com.sap.businessone.odata4j.expression.OrderByExpression;
import com.sap.businessone.odata4j.expression.ParenExpression;
import com.sap.businessone.odata4j.expression.ReplaceMethodCallExpression;
import com.sap.businessone.odata4j.expression.RoundMethodCallExpression;
import com.sap.businessone.odata4j.expression.SecondMethodCallExpression;
import com.sap.businessone.odata4j.expression.StartsWithMethodCallExpression;
import com.sap.businessone.odata4j.expression.StringLiteral;
import com.sap.businessone.odata4j.expression.SubExpression;
import com.sap.businessone.odata4j.expression.SubstringMethodCallExpression;
import com.sap.businessone.odata4j.expression.SubstringOfMethodCallExpression;
import com.sap.businessone.odata4j.expression.ToLowerMethodCallExpression;
import com.sap.businessone.odata4j.expression.ToUpperMethodCallExpression;
import com.sap.businessone.odata4j.expression.TrimMethodCallExpression;
import com.sap.businessone.odata4j.expression.YearMethodCallExpression;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.businessone.odata4j.producer.jpa.JPASkipToken;
import com.sap.businessone.odata4j.producer.jpa.JPQLGenerator;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.LinkContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.metamodel.EntityType;

/**
 * Writes the JPQL query of a read request for the query commands: the entities of the set, or
 * the one addressed by the key, or those reached from it by a navigation property or its $links (t1 in
 * "SELECT t1 FROM Order t0 JOIN t0.lines t1 WHERE t0.id = 1"); restricted by $filter and
 * $skipToken, ordered by $orderby (else by the key); for GET_COUNT a COUNT query. OData property
 * names are turned into the entity's Java property names, and text values are quoted for JPQL.
 */
public class GenerateJPQLCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		// Needs an EntityContext; the setter at the end further needs an AbstractCommandContext,
		// so other contexts fail with ClassCastException.
		EntityContext context = (EntityContext) commandContext;
		ODataService service = context.getMetadata().getODataService();
		EntityType<?> jpaEntityType = context.getJPAEntityType();
		// eti describes the addressed set's entity type; for a navigation request it stays the
		// source type, while targetEti becomes the joined type.
		EntityTypeInfo eti = service.getEntityTypeInfoByEntitySetName(context.getEntitySetName());
		QueryInfo query = context.getQueryInfo();

		// alias names the entity the query selects: t0 for the set itself, t1 once a navigation is
		// joined.
		String alias = "t0";
		EntityTypeInfo targetEti = eti;
		// getName() is the JPA entity name, which the JPQL FROM clause expects, not the fully
		// qualified class name.
		String from = jpaEntityType.getName() + " t0";
		List<String> conditions = new ArrayList<String>();
		// The key always constrains t0, the source entity, even when t1 is selected: "t0." plus
		// the id name, then the key printed as a JPQL literal.
		if (context.getEntityKey() != null) {
			conditions.add("t0." + eti.getIdName() + " = "
					+ JPQLGenerator.toJpqlLiteral(context.getTypeSafeEntityKey()));
		}
		// A navigation property of the resource path wins; otherwise a $links request takes its
		// navigation property from the LinkContext, and a plain set or entity read leaves it null.
		String navigationName = context.getEdmPropertyBase() instanceof EdmNavigationProperty
				? context.getEdmPropertyBase().getName() : context instanceof LinkContext ? context.getNavProp() : null;
		if (navigationName != null) {
			PropInfo navigation = eti.findPropertyByServiceName(navigationName);
			// The join uses the Java property name found from the service name; for example,
			// service name Lines with Java name lines gives "Order t0 JOIN t0.lines t1".
			from += " JOIN t0." + navigation.getName() + " t1";
			alias = "t1";
			// The joined entity's info is looked up by the navigation property's component type,
			// so the later conditions and the ordering resolve names against it.
			targetEti = service.getEntityTypeInfoByClass(navigation.getComponentType());
		}

		// It is given the target's id name and the selected alias, so expressions are printed for
		// the entity being selected rather than for t0.
		JPQLGenerator generator = new JPQLGenerator(targetEti.getIdName(), alias);
		if (query != null && query.filter != null) {
			// The filter is rewritten to Java names against the target type before printing; the
			// cast relies on toJava turning a boolean expression into a boolean one.
			conditions.add(generator.toJpql((BoolCommonExpression) toJava(query.filter, service, targetEti)));
		}
		if (query != null && query.skipToken != null) {
			// The skip-token condition is built in service names, so the key's Java id name is
			// turned into its service name here and turned back to Java by toJava.
			String keyName = targetEti.findProperty(targetEti.getIdName()).getServiceName();
			BoolCommonExpression after = JPASkipToken.parse(keyName, query.orderBy, query.skipToken);
			conditions.add(generator.toJpql((BoolCommonExpression) toJava(after, service, targetEti)));
		}

		// A count query selects COUNT of the alias and gets no ORDER BY, for example "SELECT
		// COUNT(t1) FROM Order t0 JOIN t0.lines t1 WHERE (...)".
		boolean count = context.getCommandType() == CommandType.GET_COUNT;
		StringBuilder jpql = new StringBuilder(count ? "SELECT COUNT(" + alias + ")" : "SELECT " + alias);
		jpql.append(" FROM ").append(from);
		// Each condition is wrapped in parentheses before being joined with AND, giving "WHERE
		// (key condition) AND (filter)", so an OR inside the filter cannot bind across the key or
		// skip-token condition.
		for (int i = 0; i < conditions.size(); i++) {
			jpql.append(i == 0 ? " WHERE " : " AND ").append('(').append(conditions.get(i)).append(')');
		}
		if (!count) {
			jpql.append(" ORDER BY ");
			// A null or empty $orderby falls back to the key, so every non-count query gets an
			// ORDER BY.
			if (query != null && query.orderBy != null && !query.orderBy.isEmpty()) {
				for (int i = 0; i < query.orderBy.size(); i++) {
					OrderByExpression orderBy = query.orderBy.get(i);
					// Each order item is converted like the filter; only DESCENDING adds " DESC",
					// and ascending relies on the JPQL default.
					jpql.append(i == 0 ? "" : ", ")
							.append(generator.toJpql(toJava(orderBy.getExpression(), service, targetEti)))
							.append(orderBy.getDirection() == OrderByExpression.Direction.DESCENDING ? " DESC" : "");
				}
			} else {
				// For example "ORDER BY t1.id" for the lines of an order.
				jpql.append(alias).append('.').append(targetEti.getIdName());
			}
		}
		((AbstractCommandContext) context).setJPQLQuery(jpql.toString());
		// The chain continues with the stored query.
		return false;
	}

	/**
	 * The expression with OData property paths ("Customer/City") turned into the Java property
	 * paths of the entity ("customer/city"), and the quotes in text values doubled.
	 */
	private static CommonExpression toJava(CommonExpression e, ODataService service, EntityTypeInfo eti) {
		// Walks the tree recursively and rebuilds each node with converted children; only property
		// names and text literals are changed themselves.
		if (e instanceof EntitySimpleProperty) {
			// The whole slash-separated path is translated, so a path through related entities is
			// mapped segment by segment.
			return Expression.simpleProperty(javaPath(((EntitySimpleProperty) e).getPropertyName(), service, eti));
		} else if (e instanceof StringLiteral) {
			// Single quotes are doubled as JPQL string literals require, so it's becomes it''s.
			return Expression.string(((StringLiteral) e).getValue().replace("'", "''"));
		} else if (e instanceof BinaryCommonExpression) {
			// Both operands are converted first, and the checks below then rebuild the same
			// operator around them.
			CommonExpression lhs = toJava(((BinaryCommonExpression) e).getLHS(), service, eti);
			CommonExpression rhs = toJava(((BinaryCommonExpression) e).getRHS(), service, eti);
			if (e instanceof AndExpression) {
				return Expression.and((BoolCommonExpression) lhs, (BoolCommonExpression) rhs);
			} else if (e instanceof OrExpression) {
				return Expression.or((BoolCommonExpression) lhs, (BoolCommonExpression) rhs);
			} else if (e instanceof EqExpression) {
				return Expression.eq(lhs, rhs);
			} else if (e instanceof NeExpression) {
				return Expression.ne(lhs, rhs);
			} else if (e instanceof LtExpression) {
				return Expression.lt(lhs, rhs);
			} else if (e instanceof LeExpression) {
				return Expression.le(lhs, rhs);
			} else if (e instanceof GtExpression) {
				return Expression.gt(lhs, rhs);
			} else if (e instanceof GeExpression) {
				return Expression.ge(lhs, rhs);
			} else if (e instanceof AddExpression) {
				return Expression.add(lhs, rhs);
			} else if (e instanceof SubExpression) {
				return Expression.sub(lhs, rhs);
			} else if (e instanceof MulExpression) {
				return Expression.mul(lhs, rhs);
			} else if (e instanceof DivExpression) {
				return Expression.div(lhs, rhs);
			} else if (e instanceof ModExpression) {
				return Expression.mod(lhs, rhs);
			}
		} else if (e instanceof NotExpression) {
			return Expression.not(toJava(((NotExpression) e).getExpression(), service, eti));
		} else if (e instanceof NegateExpression) {
			return Expression.negate(toJava(((NegateExpression) e).getExpression(), service, eti));
		} else if (e instanceof BoolParenExpression) {
			return Expression.boolParen(toJava(((BoolParenExpression) e).getExpression(), service, eti));
		} else if (e instanceof ParenExpression) {
			return Expression.paren(toJava(((ParenExpression) e).getExpression(), service, eti));
		} else if (e instanceof SubstringOfMethodCallExpression) {
			SubstringOfMethodCallExpression m = (SubstringOfMethodCallExpression) e;
			// substringOf keeps the OData argument order, value before target, unlike startsWith
			// and endsWith below, which take the target first.
			return Expression.substringOf(toJava(m.getValue(), service, eti), toJava(m.getTarget(), service, eti));
		} else if (e instanceof StartsWithMethodCallExpression) {
			StartsWithMethodCallExpression m = (StartsWithMethodCallExpression) e;
			return Expression.startsWith(toJava(m.getTarget(), service, eti), toJava(m.getValue(), service, eti));
		} else if (e instanceof EndsWithMethodCallExpression) {
			EndsWithMethodCallExpression m = (EndsWithMethodCallExpression) e;
			return Expression.endsWith(toJava(m.getTarget(), service, eti), toJava(m.getValue(), service, eti));
		} else if (e instanceof IndexOfMethodCallExpression) {
			IndexOfMethodCallExpression m = (IndexOfMethodCallExpression) e;
			return Expression.indexOf(toJava(m.getTarget(), service, eti), toJava(m.getValue(), service, eti));
		} else if (e instanceof ReplaceMethodCallExpression) {
			ReplaceMethodCallExpression m = (ReplaceMethodCallExpression) e;
			return Expression.replace(toJava(m.getTarget(), service, eti), toJava(m.getFind(), service, eti),
					toJava(m.getReplace(), service, eti));
		} else if (e instanceof SubstringMethodCallExpression) {
			SubstringMethodCallExpression m = (SubstringMethodCallExpression) e;
			// When no length is given, the two-argument form is kept, so substring(Name,1) stays
			// without a length.
			return m.getLength() == null
					? Expression.substring(toJava(m.getTarget(), service, eti), toJava(m.getStart(), service, eti))
					: Expression.substring(toJava(m.getTarget(), service, eti), toJava(m.getStart(), service, eti),
							toJava(m.getLength(), service, eti));
		} else if (e instanceof ConcatMethodCallExpression) {
			ConcatMethodCallExpression m = (ConcatMethodCallExpression) e;
			return Expression.concat(toJava(m.getLHS(), service, eti), toJava(m.getRHS(), service, eti));
		} else if (e instanceof ToLowerMethodCallExpression) {
			return Expression.toLower(toJava(((ToLowerMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof ToUpperMethodCallExpression) {
			return Expression.toUpper(toJava(((ToUpperMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof TrimMethodCallExpression) {
			return Expression.trim(toJava(((TrimMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof LengthMethodCallExpression) {
			return Expression.length(toJava(((LengthMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof YearMethodCallExpression) {
			return Expression.year(toJava(((YearMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof MonthMethodCallExpression) {
			return Expression.month(toJava(((MonthMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof DayMethodCallExpression) {
			return Expression.day(toJava(((DayMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof HourMethodCallExpression) {
			return Expression.hour(toJava(((HourMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof MinuteMethodCallExpression) {
			return Expression.minute(toJava(((MinuteMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof SecondMethodCallExpression) {
			return Expression.second(toJava(((SecondMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof RoundMethodCallExpression) {
			return Expression.round(toJava(((RoundMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof CeilingMethodCallExpression) {
			return Expression.ceiling(toJava(((CeilingMethodCallExpression) e).getTarget(), service, eti));
		} else if (e instanceof FloorMethodCallExpression) {
			return Expression.floor(toJava(((FloorMethodCallExpression) e).getTarget(), service, eti));
		}
		// Nodes not handled above, such as literals other than text, are returned unchanged.
		return e;
	}

	/**
	 * Each segment by the service names of its entity type; a segment the configuration does
	 * not know stays as it is.
	 */
	private static String javaPath(String path, ODataService service, EntityTypeInfo eti) {
		// For example, "Customer/City" on orders looks up Customer on the order type, moves to the
		// customer type by its component class, then looks up City there, giving something like
		// "customer/city".
		StringBuilder javaPath = new StringBuilder();
		for (String segment : path.split("/")) {
			// Once a segment is unknown, eti becomes null and every following segment is copied
			// unchanged as well.
			PropInfo propInfo = eti == null ? null : eti.findPropertyByServiceName(segment);
			javaPath.append(javaPath.length() == 0 ? "" : "/").append(propInfo == null ? segment : propInfo.getName());
			// The next segment resolves against the entity type of this property's component
			// class.
			eti = propInfo == null ? null : service.getEntityTypeInfoByClass(propInfo.getComponentType());
		}
		return javaPath.toString();
	}
}
