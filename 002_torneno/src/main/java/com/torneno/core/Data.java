/*
 * Static entry point that forwards type casts to TypeCast and select, delete, insert and update
 * operations to the matching op classes, adding no logic of its own except in toString, validate,
 * append and prepend. The core configuration is fetched once when the class initializes, and two
 * of its flags are copied into static finals at that time. As a result, later property changes are
 * not reflected in those two fields. toString routes through the single-type cast and turns any
 * failure into text instead of an exception.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Delete;
import com.torneno.core.op.Insert;
import com.torneno.core.op.Select;
import com.torneno.core.op.TypeCast;
import com.torneno.core.op.Update;
import com.torneno.core.type.Configuration;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Class provides a central access point to data manipulation methods as well as constants for
 * interacting with built-in data types.
 */
public class Data
{
    /**
     * Holds the constants for the built-in data types.
     */
    public static final Configuration constants     = new Configuration();

    /**
     * Obtained once, during class initialization, from ConfigurationFactory; the two fields below
     * are computed from it immediately afterwards.
     */
    private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);

    /**
     * Read a single time; these constants keep their load-time values for the life of the class.
     */
    public static final boolean selectNullFromInvalidList    = config.isSelectNullFromInvalidList();
    public static final boolean selectNullFromInvalidField   = config.isSelectNullFromInvalidField();

    /**
     * Casts a value to string.
     *
     * @param from the type of the value
     * @param value the value object
     * @param session the session
     * @return string object, or an error text if the cast fails
     */
    public static String toString( Type from, Object value, Session session )
    {
        try
        {
            // Any Exception from the cast is caught below, so this method never throws for a
            // failed cast.
            return cast( Type.STRING, from, value, session );
        }
        catch( Exception e )
        {
            // When the constants say errors are hidden, callers get an empty string; otherwise
            // they get an error text built from the exception, for example message "bad" gives
            // "String has invalid data (bad)".
            if( constants.getToStringExpressionHidesError() )
            {
                return "";
            }
            return "String has invalid data (" + e.getMessage() + ")";
        }
    }

    public static String toCharString( Type from, Object value, Session session )
    {
        // Same result as toString; there is no separate character conversion.
        return toString( from, value, session );
    }

    /**
     * Each cast overload passes its arguments unchanged to the TypeCast method with the same
     * shape, and InvalidTypeException propagates to the caller.
     */
    public static <T> T cast(Type<T> to, Type from, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.cast(to, from, value, session);
    }
    
    public static Object cast(Type[] to, Type[] from, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.cast(to, from, value, session);
    }

    public static <T> T[] cast(Type<T> toType, Type[] from, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.cast(toType, from, value, session);
    }

    public static Object cast(Type[] to, Type fromType, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.cast(to, fromType, value, session);
    }
    
    public static Object castVector(Type toType, Type fromType, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.castVector(toType, fromType, value, session);
    }
    
    public static Object castBulk(Type toType, Type fromType, Object value, Session session)
        throws InvalidTypeException
    {
        return TypeCast.castBulk(toType, fromType, value, session);
    }

    public static boolean isNull( Type type, Object value ) throws InvalidTypeException
    {
        return type.isNull( value );
    }

    public static <T> T validate( Type<T> type, Object value )
    {
        return type.validate( value );
    }
    
    public static <T> T[] validate( Type<T> type, Object[] value )
    {
        // A null array is returned as null without validation.
        if (value != null)
        {
            for( int i = 0, len = value.length; i < len; ++i )
            {
                // Validates in place, so the caller's array itself is overwritten with the
                // validated elements.
                value[i] = type.validate(value[i]);
            }
        }
        // Returns the same array object that was passed in, under an unchecked cast.
        return (T[]) value;
    }

    // --------------------------------------------------------------------------
    // Select, Append, etc.
    // --------------------------------------------------------------------------

    public static Value select( Value value,
                                Value[] idx,
                                Value defaultValue,
                                Session session ) throws InvalidTypeException
    {
        // defaultValue is handed to Select along with the indices.
        return Select.select(value, idx, defaultValue, session);
    }

    public static Value delete( Value value, Value[] idx, Session session )
        throws InvalidTypeException
    {
        return Delete.delete(value, idx, session);
    }

    public static Value insert( Value value, Value[] idx, Value assignValue, Session session )
        throws InvalidTypeException
    {
        return Insert.insert(value, idx, assignValue, session);
    }

    public static Value append( Value value, Value assignValue, Session session )
        throws InvalidTypeException {
        // Append is an insert with one INTEGER index of Integer.MAX_VALUE, the largest int, so the
        // position lies past any list's length.
        return Insert.insert(value, new Value[] {Type.INTEGER.valueOf(Integer.MAX_VALUE)}, assignValue, session);
    }

    public static Value prepend( Value value, Value assignValue, Session session )
        throws InvalidTypeException {
        // Prepend is the same insert with index 1 wrapped as an INTEGER value.
        return Insert.insert(value, new Value[] {Type.INTEGER.valueOf(1)}, assignValue, session);
    }

    public static Value update( Value value,
                                Value[] idx,
                                Value assignValue,
                                Session session ) throws InvalidTypeException
    {
        return Update.update(value, idx, assignValue, session);
    }
}
