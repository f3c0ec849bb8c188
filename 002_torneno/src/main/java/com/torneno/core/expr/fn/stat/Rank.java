package com.torneno.core.expr.fn.stat;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

/*
 * CBL Class
 *
 * @description: Returns the rank of a number within a list of numbers.
 * @param: number:Double - The number to find the rank for.
 * @param: numbers:Double List - The list of numbers to rank against.
 * @param: <Optional> order:Integer - Whether to rank in ascending (1) or descending order (0: default).
 *
 * @category: stat
 *
 */
public class Rank extends Signature implements Constants
{
  public static final int DEFAULT_ORDER = 0;

  public Rank()
  {
    super(Type.INTEGER, new Type[] { Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.INTEGER }, new boolean[] { false, true, false });
    this.setDefaultParameters(null, null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_ORDER)));
  }

  @Override
  protected Value op( boolean []b, Value []args )
  {
    Double number = (Double) args[0].getValue();
    Double[] numbers = (Double[]) args[1].getValue();
    Integer order = (Integer) args[2].getValue();
    return Type.INTEGER.valueOf(rank(number, numbers, order));
  }

  public static Integer rank( Double number, Double[] numbers, Integer order )
      throws FunctionException
  {
    if (number == null || numbers == null)
      return null;
    // Only null or 0 ranks in descending order. Any other value, negative ones included, ranks in
    // ascending order.
    boolean ascending = (order == null?false:(order == 0?false:true));
    int size = numbers.length;
    int n = 0;
    for (int j = 0; j < size; ++j)
    {
      if (numbers[j] == null) ++n;
    }
    // Arrays.sort cannot compare null Doubles, so the nulls are copied out first. When there are
    // no nulls, the caller's array is sorted in place.
    if ( n > 0 )
    {
      // drop the null entries before sorting
      Double[] nums = new Double[size - n];
      int k = 0;
      for (int j = 0; j < size; ++j )
      {
        if ( numbers[j] != null )
        {
          nums[k] = numbers[j];
          k++;
        }
      }
      numbers = nums;
    }
    Arrays.sort(numbers);
    size = numbers.length;
    // Uses the first position holding a value >= number, and for descending order the last position
    // holding a value equal to number. For {1,3,3,5} and 3 this gives 2 ascending and 2 descending.
    for (int i = 0; i < size; ++i)
      if (numbers[i] >= number)
      {
        if (ascending) return i+1;
        int j = i;
        while (j + 1 < size && numbers[j + 1] <= number) ++j;
        return size-j;
      }
    // A number above every value ranks size when ascending and 0 when descending.
    return ascending?size:0;
  }
}
