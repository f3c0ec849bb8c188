package com.torneno.core.expr.portable.common;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classification of runtime warnings
 *
 */
public final class WarningDetection {
  private final static String LOG_NAME = WarningDetection.class.getName();
  protected final static Logger LOG = LoggerFactory.getLogger(LOG_NAME);

	/**
	 * The warning is recorded only while this flag is on.
	 */
	private static boolean detecting = false;

	private WarningDetection(){
	}

	/**
	 * Classification of runtime warnings
	 *
	 */
	public enum WARNING {
		DATE_OUT_OF_RANGE,
		CLOSE_TIME_IN_MILLIS,
		NULL_SESSION
	};

	private final static Set<WARNING> detected = new HashSet<WARNING>();

	/**
	 * To disable detection call setDetection(false). This clears the results
	 * @param state the state of the detecting flag.
	 */
	public static void setDetection(boolean state){
		// Setting the current state again does nothing. Turning detection off discards everything
		// collected so far.
		synchronized (detected){
			boolean previous = detecting;
			if (previous==state){
				return;
			}
			detecting = state;
			if (!detecting){
				detected.clear();
			}
		}
	}

	/**
	 * Gets a copy of the already detected values
	 */
	public static Set<WARNING> getDetected(){
		// Returns a copy, so later detections don't change a result already handed out.
		Set<WARNING> result = new HashSet<WARNING>();
		synchronized (detected){
			result.addAll(detected);
		}
		return result;
	}

	public static void detect(WARNING warning){
		synchronized (detected){
			if (!detecting){
				return;
			}
			// The set holds each warning kind once, however often it is detected.
			detected.add(warning);
		}
	}

	/** The minimum date AX can handle */
	protected final static int MIN_K_DATE = -378026;
	/** The maximum date AX can handle - a fuzz factor can be added */
	protected final static int MAX_K_DATE = 2909155;

	/** The minimum date AX can handle */
	protected final static long MIN_DATE_MS = toJavaTimestamp((double)MIN_K_DATE);
	/** The maximum date AX can handle - a fuzz factor can be added */
	protected final static long MAX_DATE_MS = toJavaTimestamp((double)MAX_K_DATE);

	public static boolean ms(long ms){
		if (ms<MIN_DATE_MS || ms>MAX_DATE_MS){
			detect(WARNING.DATE_OUT_OF_RANGE);
			return false;
		}
		return true;
	}

	public static boolean date(int date){
		if (date<MIN_K_DATE || date>MAX_K_DATE){
			detect(WARNING.DATE_OUT_OF_RANGE);
			return false;
		}
		return true;
	}

	public static boolean date(long date){
		if (date<MIN_K_DATE || date>MAX_K_DATE){
			detect(WARNING.DATE_OUT_OF_RANGE);
			return false;
		}
		return true;
	}

	public static boolean date(double date){
		// NaN fails both comparisons, so it returns true and records no warning.
		if (date<MIN_K_DATE || date>MAX_K_DATE){
			detect(WARNING.DATE_OUT_OF_RANGE);
			return false;
		}
		return true;
	}

	/** Converts a K timestamp in days to Java milliseconds, floored within tolerance. */
	private static final long toJavaTimestamp(double kTimestamp){
		// The value is nudged up by its tolerance before flooring, so a value a few ULPs under a
		// whole day still counts as that day. The cast then truncates toward zero.
		return (long) ((double) DateTimeUtils.MILLIS_PER_DAY * Tolerance.prepareToFloor(kTimestamp + DateTimeUtils.K_EPOCH_DATE));
	}
}
