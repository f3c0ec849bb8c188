package com.torneno.core.design.validation;

import com.torneno.ix.binding.Breadcrumb;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.suiteapi.common.LocaleString;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.tuple.Triple;

/**
 * An immutable description of where an error occurred in an object graph.  Locations are used to build breadcrumbs,
 * which in the design lets you know where an error occurred.
 */
@Immutable
public final class Location
{

    /**
     * Empty location to use as the base for all other locations.
     */
    private static final Location EMPTY = new Location();

    /**
     * The path segments, e.g. property names, or node information as a Triple whose middle is the node name and
     * whose right is the node type.  Null segments are stored as empty strings.
     */
    private final ImmutableList<?> locations;

    /**
     * The breadcrumbs that represent the locations.  Memoized for efficiency.
     */
    private final Supplier<Breadcrumbs> crumbsSupplier;

    /** The empty location.  Use for validator code that doesn't yet have locations. */
    public static Location empty()
    {
        // The same shared instance is returned on every call; it is immutable, so sharing it is
        // harmless.
        return EMPTY;
    }

    /** Create an empty location. */
    private Location()
    {
        this(ImmutableList.of());
    }

    /** Create a new location from the given path segments. */
    public Location(Object... locations)
    {
        // The delegated constructor copies the segments into an immutable list, so later changes
        // to the varargs array do not affect this location.
        this(Arrays.asList(locations));
    }

    /**
     * @param locations can be of any datatype
     */
    public Location(List<?> locations)
    {
        this(null, locations);
    }

    /**
     * Combine an existing location (if any) with a list of additional path segments.  Callers outside this class
     * should use {@link Location#copyWith(Object)}.
     */
    private Location(final Location copyOf, List<?> incoming)
    {
        // This transform is a lazy view, and ImmutableList.copyOf below materializes it. Nulls
        // must become "" first because ImmutableList rejects null elements.
        Collection<?> appendLocations = Collections2.transform(incoming, new Function<Object, Object>() {
            public Object apply(final Object input)
            {
                return nullToEmptyString(input);
            }
        });
        // The source path comes first, then the incoming segments: [a, b] plus [c] gives [a, b,
        // c]. The source location itself is left unchanged.
        this.locations = copyOf != null ? ImmutableList.copyOf(Iterables.concat(copyOf.locations, appendLocations)) :
                ImmutableList.copyOf(appendLocations);
        // Breadcrumbs are built at most once, on first use. Because the segment list is immutable,
        // the cached value never goes stale.
        crumbsSupplier = Suppliers.memoize(new BreadcrumbsSupplier(this.locations));
    }

    private static Breadcrumb crumb(final BreadcrumbText pmTaskDisplayName)
    {
        return new Breadcrumb(pmTaskDisplayName, new String[0]);
    }

    /** Returns a new Location object whose path is the current one plus an additional element (provided as a
     * parameter). */
    public Location copyWith(final Object element)
    {
        // A null element becomes an empty-string segment, as it does in the constructors.
        return new Location(this, ImmutableList.of(nullToEmptyString(element)));
    }

    /** Return a new Location object whose path is the current path plus two additional elements given as
     * arguments. */
    public Location copyWith(final Object first, Object second)
    {
        return new Location(this, ImmutableList.of(nullToEmptyString(first), nullToEmptyString(second)));
    }

    private static Object nullToEmptyString(Object o)
    {
        return o == null ? "" : o;
    }

    /**
     * Return a new copy of the location with <code>append</code> appended to the last element.
     * @param append The value to append to the last location in the path
     * @param locations Any additional locations to add at the end after <code>append</code> is appended to the last
     * location.
     * @return the newly created location
     */
    public Location copyAppendingToLast(final Object append, final Object... locations)
    {
        // On an empty path, append becomes the first segment as it is, without being turned into a
        // String, and the extra locations follow it.
        if (isEmpty())
        {
            List<Object> concat = Lists.newArrayListWithExpectedSize(locations.length + 1);
            concat.add(append);
            Collections.addAll(concat, locations);
            return new Location(concat);
        }
        List<Object> original = Lists.newArrayList(this.locations);
        Object last = original.get(original.size() - 1);
        // String concatenation turns the last segment into a String, even when it was a Triple. A
        // null append adds the text "null". For example, [a, b] with append "1" and locations (c)
        // gives [a, b1, c].
        original.set(original.size() - 1, last + Objects.toString(append));
        Iterables.addAll(original, Arrays.asList(locations));
        return new Location(original);
    }

    public boolean isEmpty()
    {
        return locations.isEmpty();
    }

    /**
     * Join the path segments into a single '@'-separated string.  This is really only meant for display.
     *
     * @param locale the locale used for node names
     * @return the joined path
     */
    public String asMessage(final Locale locale)
    {
        // A Triple renders as its left value, a slash and the middle localized for the locale; a
        // missing middle gives "left/". Other segments render through toString, so [variables, pv,
        // expression] gives "variables@pv@expression".
        String msg = Joiner.on('@').join(
            Collections2.transform(this.locations, new Function<Object, String>() {
                public String apply(final Object input)
                {
                    if (input instanceof Triple)
                    {
                        // Any Triple segment must have a LocaleString middle; otherwise assigning
                        // getMiddle() throws ClassCastException.
                        Triple<Object, LocaleString, ?> triple = (Triple<Object, LocaleString, ?>) input;
                        LocaleString middle = triple.getMiddle();
                        return triple.getLeft() + "/" + (middle != null ? middle.get(
                                locale) : "");
                    }
                    else
                    {
                        return Objects.toString(input);
                    }
                }
            }));
        // This exact two-segment path renders as an empty message. Its breadcrumbs still resolve
        // to the alert recipients crumb.
        if ("notificationSettings@expressions".equals(msg))
        {
            msg = "";
        }
        return msg;
    }

    /** Return the breadcrumbs that represent this location. */
    public Breadcrumbs asBreadcrumbs()
    {
        return crumbsSupplier.get();
    }

    @Override
    public String toString()
    {
        // A fixed locale keeps toString independent of the JVM default locale.
        return asMessage(Locale.US);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        // Equality is decided by Breadcrumbs.equals on the computed breadcrumbs. The raw segments
        // are not compared, so distinct paths that yield equal breadcrumbs are equal.
        return com.google.common.base.Objects.equal(asBreadcrumbs(), location.asBreadcrumbs());
    }

    @Override
    public int hashCode()
    {
        // This hashes the same breadcrumbs that equals compares, and it forces the memoized
        // breadcrumbs to be computed.
        return com.google.common.base.Objects.hashCode(asBreadcrumbs());
    }

    /**
     * Mappings for non obvious entities that we want to display in the breadcrumb.
     */
    static class BreadcrumbsSupplier implements Supplier<Breadcrumbs>
    {

        /** The locations used for the breadcrumbs. */
        private final List<?> locations;

        BreadcrumbsSupplier(final List<?> locations)
        {
            this.locations = locations;
        }

        /**
         * Known path shapes are mapped to breadcrumbs. A path that yields nothing, including the
         * empty path, falls back to the single rules-in-expressions crumb, so the result is never
         * empty.
         */
        @Override
        public Breadcrumbs get()
        {
            if (locations.isEmpty())
            {
                return new Breadcrumbs(ImmutableList.of(crumb(BreadcrumbText.pmRulesInExprs)));
            }
            ImmutableList.Builder<Breadcrumb> crumbBuilder = ImmutableList.builder();
            int size = locations.size();
            Object first = locations.get(0);
            Object last = locations.get(size - 1);
            // For single-segment paths, only processName and deadline are recognized.
            if (size == 1)
            {
                if (Objects.equals(first, "processName"))
                {
                    crumbBuilder.add(crumb(BreadcrumbText.pmDisplayName));
                }
                else if (Objects.equals(first, "deadline"))
                {
                    crumbBuilder.add(crumb(BreadcrumbText.pmDeadline));
                }
            }
            else if (size == 2)
            {
                // [notificationSettings, x] gives alert recipients. Any other two-segment path
                // ending in uiExpressionForm gives start form followed by UI expression form.
                if (Objects.equals(first, "notificationSettings"))
                {
                    crumbBuilder.add(crumb(BreadcrumbText.alertRecipients));
                }
                else if (Objects.equals(last, "uiExpressionForm"))
                {
                    crumbBuilder.add(crumb(BreadcrumbText.pmStartForm)).
                        add(crumb(BreadcrumbText.pmNodeUiExpressionForm));
                }
            }
            else if (size == 3 && Objects.equals(first, "variables") && Objects.equals(last, "expression"))
            {
                // [variables, pv, expression] gives the Variable crumb followed by a crumb for pv.
                Object pvName = locations.get(1);
                crumbBuilder.add(crumb(BreadcrumbText.pmVariable)).add(Breadcrumb.newBreadcrumb(pvName));
            }
            else if (size > 2 && Objects.equals(first, "processNodes") || Objects.equals(first, "processNode"))
            {
                handleNodes(crumbBuilder, size, last);
            }
            ImmutableList<Breadcrumb> computed = crumbBuilder.build();
            // we don't want a list of length zero as the result, defaulting to trigger rules in expressions
            return new Breadcrumbs(!computed.isEmpty() ? computed : ImmutableList.of(crumb(BreadcrumbText.pmRulesInExprs)));
        }

        /**
         * The second segment must be a Triple with a LocaleString middle (the node name) and a
         * Long right (the node type), and the third segment selects the node section. The output
         * is node-type crumb, node name, then the section crumbs. Nothing at all is added when the
         * section yields no crumbs.
         */
        private void handleNodes(ImmutableList.Builder<Breadcrumb> crumbBuilder, final int size, final Object last)
        {
            Triple<?, LocaleString, Long> nodeInfo = (Triple<?, LocaleString, Long>) this.locations.get(1);
            LocaleString nodeName = nodeInfo.getMiddle();
            Object third = this.locations.get(2);
            // If nothing is added, the node path is not added either
            List<Breadcrumb> crumbs = new ArrayList<>(2);
            // Only the first matching branch applies. The dynamicForm, uiExpressionForm and
            // three-segment checks are reached only when the third segment is none of the section
            // names above.
            if (Objects.equals(third, "escalations"))
            {
                crumbs.add(crumb(BreadcrumbText.pmEscalation));
            }
            else if (Objects.equals(third, "spawning"))
            {
                crumbs.add(crumb(BreadcrumbText.multipleInstances));
            }
            else if (Objects.equals("activityClass", third))
            {
                handleActivityClass(size, last, crumbs);
            }
            else if (Objects.equals(third, "schedule"))
            {
                handleSchedule(size, last, crumbs);
            }
            else if (Objects.equals(third, "assign"))
            {
                handleAssign(size, last, crumbs);
            }
            else if (Objects.equals(third, "preTriggers"))
            {
                crumbs.add(crumb(BreadcrumbText.pmTrigger));
            }
            else if (Objects.equals(third, "exceptionFlowTriggers"))
            {
                crumbs.add(crumb(BreadcrumbText.exception));
            }
            else if (Objects.equals(third, "eventProducers"))
            {
                handleEventProducers(size, last, crumbs);
            }
            else if (size == 7 && Objects.equals(this.locations.get(3), "dynamicForm"))
            {
                // This applies only to paths of exactly seven segments whose fourth segment is
                // dynamicForm.
                crumbs.add(crumb(BreadcrumbText.pmNodeForm));
                crumbs.add(crumb(BreadcrumbText.pmFormElement));
            }
            else if (Objects.equals(last, "uiExpressionForm"))
            {
                crumbs.add(crumb(BreadcrumbText.pmNodeForm));
                crumbs.add(crumb(BreadcrumbText.pmNodeUiExpressionForm));
            }
            else if (size == 3)
            {
                // A three-segment path whose third segment matched no section is classified by
                // that last segment alone.
                handleNodeWithThreeLocations(last, nodeInfo.getRight(), crumbs);
            }
            if (!crumbs.isEmpty())
            {
                // The node-type crumb and the node name always come before the section crumbs.
                crumbBuilder.addAll(ImmutableList.of(getCrumbFromNodeType(nodeInfo.getRight()),
                        new Breadcrumb(nodeName))).addAll(crumbs);
            }
        }

        private void handleEventProducers(final int size, final Object last, final List<Breadcrumb> crumbs)
        {
            // [processNodes, node, eventProducers, Name, expression] gives Data followed by a
            // crumb for Name. Any other shape adds nothing.
            if (size == 5 && Objects.equals(last, "expression"))
            {
                crumbs.add(crumb(BreadcrumbText.data));
                crumbs.add(Breadcrumb.newBreadcrumb(this.locations.get(3)));
            }
        }

        private void handleAssign(final int size, final Object last, final List<Breadcrumb> crumbs)
        {
            // This matches a four-segment path ending in assignees, or a nine-segment path whose
            // fourth segment is assignees.
            if (size == 4 && Objects.equals(last, "assignees"))
            {
                crumbs.add(crumb(BreadcrumbText.pmNodeAssignment));
            }
            else if (size == 9 && Objects.equals(this.locations.get(3), "assignees"))
            {
                crumbs.add(crumb(BreadcrumbText.pmNodeAssignment));
            }
        }

        private void handleNodeWithThreeLocations(final Object last, final long nodeType, final List<Breadcrumb> crumbs)
        {
            if (Objects.equals(last, "display"))
            {
                // Types above 6, meaning neither events nor gateways, get the task display name
                // crumb. Types 6 and below get the plain display name crumb.
                crumbs.add(crumb(nodeType > 6 ? BreadcrumbText.pmTaskDisplayName : BreadcrumbText.displayName));
            }
            else if (Objects.equals(last, "deadline"))
            {
                crumbs.add(crumb(BreadcrumbText.pmDeadline));
            }
            else if (Objects.equals(last, "exceptionFlowTriggers"))
            {
                crumbs.add(crumb(BreadcrumbText.exception));
            }
            else if (Objects.equals(last, "spawning"))
            {
                crumbs.add(crumb(BreadcrumbText.multipleInstances));
            }
        }

        private Breadcrumb getCrumbFromNodeType(final Long right)
        {
            // node types 1-2 are events, 3-6 are gateways
            switch(right.intValue())
            {
                case 1:
                case 2:
                    return crumb(BreadcrumbText.pmNodeEvent);
                case 3:
                case 4:
                case 5:
                case 6:
                    return crumb(BreadcrumbText.pmNodeGateway);
                default:
                    return crumb(BreadcrumbText.pmNode);
            }
        }

        private void handleActivityClass(final int size, final Object last, final List<Breadcrumb> crumbs)
        {
            if (size < 3)
            {
                return;
            }
            if (Objects.equals(last, "expression"))
            {
                // [processNodes, node, activityClass, customParameters, in1, expression] gives
                // Input followed by a crumb for in1. The same shape with parameters in place of
                // customParameters gives Condition.
                if (size == 6 && Objects.equals("customParameters", this.locations.get(3)))
                {
                    Object inputName = this.locations.get(4);
                    crumbs.add(crumb(BreadcrumbText.pmNodeInput));
                    crumbs.add(Breadcrumb.newBreadcrumb(inputName));
                }
                else if (size == 6 && Objects.equals("parameters", this.locations.get(3)))
                {
                    crumbs.add(crumb(BreadcrumbText.condition));
                }
            }
            else if (size == 4 && Objects.equals(last, "outputExpressions"))
            {
                // Output expressions
                crumbs.add(crumb(BreadcrumbText.pmNodeOutput));
            }
        }

        private void handleSchedule(final int size, final Object last, final List<Breadcrumb> crumbs)
        {
            // Only the last segment decides the crumb. Every other last segment, including a
            // non-String one, maps to start scheduling.
            if (last instanceof String && ((String) last).startsWith("Repeat Node settings"))
            {
                crumbs.add(crumb(BreadcrumbText.pmSchedulingRepeat));
            }
            else
            {
                crumbs.add(crumb(BreadcrumbText.pmSchedulingStart));
            }
        }
    }
}
