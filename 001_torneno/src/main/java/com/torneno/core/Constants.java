package com.torneno.core;

import java.nio.charset.Charset;

import javax.xml.namespace.QName;

public interface Constants {

    /**
     * Returns a new array on each call, so a caller may change its copy without affecting others.
     */
    public static String[] getDefaultAllowedProtocols() {
        return new String[]{"http", "https", "mailto", "tel", "ftp", "ftps", "sftp"};
    }

    /* ***** NULL VALUES *******************************************/

    public static final String STRING_TRUE = String.valueOf(Boolean.TRUE);
    /**
     * Holds "false", just as STRING_TRUE holds "true".
     */
    public static final String STRING_FALSE = String.valueOf(Boolean.FALSE);
    public static final String NULLTEXT = "";
    public static final String INFINITY = "\u221e";
    public static final String NINFINITY = "-\u221e";
    public static final String FRACTION_BAR = "\u2044"; // typesetting fraction markup U+2044 for rendering a/b.. instead of /.
    public static final String INVALID = "invalid";

    /**
     * The three int sentinels are distinct. INTEGER_NINFINITY is -2147483647 (MIN_VALUE + 1), so
     * negative infinity never collides with INTEGER_NULL (-2147483648).
     */
    public static final int INTEGER_INFINITY = Integer.MAX_VALUE;
    public static final int INTEGER_NINFINITY = -Integer.MAX_VALUE;
    /**
     * INTEGER_NULL is Integer.MIN_VALUE, which a real value of exactly -2147483648 shares.
     */
    public static final int INTEGER_NULL = Integer.MIN_VALUE;
    public static final Integer INTEGER_INFINITY_OBJECT = Integer.MAX_VALUE;
    public static final Integer INTEGER_NINFINITY_OBJECT = -Integer.MAX_VALUE;
    public static final Integer INTEGER_NULL_OBJECT = Integer.MIN_VALUE;

    /**
     * 0.0 / 0.0 is NaN. Test for it with Double.isNaN, since NaN != NaN.
     */
    public static final double DOUBLE_NULL = 0.0 / 0.0;
    public static final Double DOUBLE_NULL_OBJECT = Double.NaN;

    /**
     * Booleans are stored as the integers 1 and 0.
     */
    public static final Integer BOOLEAN_TRUE = 1;
    public static final Integer BOOLEAN_FALSE = 0;

    public static final Charset UTF8 = CharsetConstants.UTF8;

    public static final String NA = "N/A";
    public static final String NEGATIVE_NA = "-N/A";

    /* ***** TIME ****************************************************/

    public static final int SECS_PER_DAY = 86400;
    /**
     * 86400 = 24 * 60 * 60 and 1440 = 24 * 60.
     */
    public static final int MINS_PER_DAY = 1440;

    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * These time units are in milliseconds: MINUTE = 60000, HOUR = 3600000, DAY = 86400000, which
     * is well within the int range.
     */
    public static final int SECOND = MILLIS_PER_SECOND;
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MINUTE = SECONDS_PER_MINUTE * SECOND;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOUR = MINUTES_PER_HOUR * MINUTE;
    public static final int HOURS_PER_DAY = 24;
    public static final int DAY = HOURS_PER_DAY * HOUR;
    public static final int MIDNIGHT = 0;

    /* ***** MATH ****************************************************/

    public static final double LOG10E = 0.4342944819032518;
    /**
     * LOG10E is log10(e) = 1 / ln 10, and LOG2E is log2(e) = 1 / ln 2. Multiplying a natural log
     * by one of them gives the base-10 or base-2 log.
     */
    public static final double LOG2E = 1.4426950408889634;

    /* ***** INITIAL BOUNDS ******************************************/
    public static final int MAX = 500;
    public static final int DATAMAX = 500;
    /**
     * The year range 1000..9999 keeps every year at exactly four digits.
     */
    public static final int MINIMUM_YEAR = 1000;
    public static final int MAXIMUM_YEAR = 9999;
    public static final int MAXIMUM_ENUM = 1000000;
    /**
     * 65536 is 2^16.
     */
    public static final int MAX_PAD = 65536;
    public static final int MAXIMUM_RAND = 1000000;

    /* ***** DELIMITERS **********************************************/

    public static final String NL = "\n";
    public static final String CR = "\r";
    /**
     * Carriage return comes before newline, giving "\r\n".
     */
    public static final String CRNL = CR + NL;
    public static final String NLNL = NL + NL;
    public static final String EOQ = "<<<===>>>";
    public static final String QUESTION_MARKER = ".";
    public static final String OPEN = "[";
    public static final String CLOSE = "]";
    public static final String SEPARATOR = ", ";
    public static final String RELATION = "=";

    /* ***** APPIAN NAMESPACES & QNames *****************************/

    /**
     * APPIAN internal namespace.
     */
    public static final String TYPE_APPIAN_NAMESPACE = "http://www.appian.com/ae/types/2009";

    /**
     * APPIAN data type for a query filter.
     */
    public static final QName QUERY_FILTER_QNAME = new QName(TYPE_APPIAN_NAMESPACE, "QueryFilter");

    /**
     * APPIAN data type for paging settings.
     */
    public static final QName PAGING_INFO_QNAME = new QName(TYPE_APPIAN_NAMESPACE, "PagingInfo");

    /**
     * APPIAN data type for server api describe record type.
     */
    public static final QName RECORD_TYPE_QNAME = new QName(TYPE_APPIAN_NAMESPACE, "RecordType");

    /**
     * XML Schema instance for data type instances.
     */
    public static final String XSD_DATATYPE_INTERNAL_INSTANCE_PROPERTY_PREFIX = "@";

    /**
     * XML Schema instance for data type instance properties (XML attributes) node.
     */
    public static final String XSD_DATATYPE_INSTANCE_PROPERTY_ATTRIBUTES = "@attributes";

    /**
     * XML Schema instance for data type instance properties (XML anyAttribute) node.
     */
    public static final String XSD_DATATYPE_INSTANCE_PROPERTY_ANY_ATTRIBUTE = "@anyAttribute";

    /**
     * XML Schema instance for data type instance attribute with QName built from _cId.
     */
    public static final QName XSD_DATATYPE_ATTR_ID = new QName("_cId");

    /**
     * APPIAN Security visibility flags for RecordType.
     */
    public static final short RECORD_TYPE_PUBLIC_VALID_SECURITY = 32767;

    /**
     * APPIAN Security visibility flags for RecordType (RECORD_TYPE_SECURITY_FLAG_PUBLIC only).
     */
    public static final short RECORD_TYPE_SECURITY_FLAG_PUBLIC = 16384;

    /**
     * Json property key for union types.
     */
    public static final String TYPE_PROPERTY_UNION_TYPES = "types";

    /**
     * Json property key for union type keys.
     */
    public static final String TYPE_PROPERTY_UNION_KEYS = "keys";

    /**
     * Constant indicating the current version of the object
     */
    public static final Integer VERSION_CURRENT = Integer.valueOf(-1);
}
