/*
 * Builds one process-wide table that maps function Ids to Evaluable implementations while the
 * class initializes, and offers static lookup, registration and removal over it. The static block
 * first makes sure an evaluation environment exists. It then registers the special functions
 * supplied by Parse, then several hundred named functions and aliases, then a set of names bound
 * to Unsupported, and last it attaches parameter keywords from the expression-functions
 * configuration to entries already in the table. Two maps are shared: fns holds every
 * registration, and javaOnlyFns holds the subset registered with the availability flag set to
 * false. Because register rejects an Id that is already present, the order of the calls decides
 * which of two colliding names fails, and such a failure aborts class initialization.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.AList;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.GetFeatureToggleAppianInternal;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdGridDataAppianInternal;
import com.torneno.core.expr.LanguageVersionConfig;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.fn.ReadOnly;
import com.torneno.core.expr.fn.Unsupported;
import com.torneno.core.expr.fn.base.Bin2Dec;
import com.torneno.core.expr.fn.base.Bin2Hex;
import com.torneno.core.expr.fn.base.Bin2Oct;
import com.torneno.core.expr.fn.base.Dec2Bin;
import com.torneno.core.expr.fn.base.Dec2Hex;
import com.torneno.core.expr.fn.base.Dec2Oct;
import com.torneno.core.expr.fn.base.Hex2Bin;
import com.torneno.core.expr.fn.base.Hex2Dec;
import com.torneno.core.expr.fn.base.Hex2Oct;
import com.torneno.core.expr.fn.base.Oct2Bin;
import com.torneno.core.expr.fn.base.Oct2Dec;
import com.torneno.core.expr.fn.base.Oct2Hex;
import com.torneno.core.expr.fn.calendar.CalAddDays;
import com.torneno.core.expr.fn.calendar.CalAddHours;
import com.torneno.core.expr.fn.calendar.CalIsWorkDay;
import com.torneno.core.expr.fn.calendar.CalIsWorkTime;
import com.torneno.core.expr.fn.calendar.CalTimeZoneId;
import com.torneno.core.expr.fn.calendar.CalWorkDays;
import com.torneno.core.expr.fn.calendar.CalWorkHours;
import com.torneno.core.expr.fn.complex.Complex;
import com.torneno.core.expr.fn.complex.ImAbs;
import com.torneno.core.expr.fn.complex.ImArgument;
import com.torneno.core.expr.fn.complex.ImConjugate;
import com.torneno.core.expr.fn.complex.ImCos;
import com.torneno.core.expr.fn.complex.ImDiv;
import com.torneno.core.expr.fn.complex.ImExp;
import com.torneno.core.expr.fn.complex.ImLn;
import com.torneno.core.expr.fn.complex.ImLog10;
import com.torneno.core.expr.fn.complex.ImLog2;
import com.torneno.core.expr.fn.complex.ImPower;
import com.torneno.core.expr.fn.complex.ImProduct;
import com.torneno.core.expr.fn.complex.ImReal;
import com.torneno.core.expr.fn.complex.ImSin;
import com.torneno.core.expr.fn.complex.ImSqrt;
import com.torneno.core.expr.fn.complex.ImString;
import com.torneno.core.expr.fn.complex.ImSub;
import com.torneno.core.expr.fn.complex.ImSum;
import com.torneno.core.expr.fn.complex.Imaginary;
import com.torneno.core.expr.fn.convert.Cast;
import com.torneno.core.expr.fn.convert.Caster;
import com.torneno.core.expr.fn.convert.Convert;
import com.torneno.core.expr.fn.convert.DisplayValue;
import com.torneno.core.expr.fn.convert.Lookup;
import com.torneno.core.expr.fn.convert.QueryFilterAppianInternal;
import com.torneno.core.expr.fn.convert.ToExpressionAppianInternal;
import com.torneno.core.expr.fn.convert.TraverseApply;
import com.torneno.core.expr.fn.convert.TraverseFind;
import com.torneno.core.expr.fn.convert.TraverseReduce;
import com.torneno.core.expr.fn.convert.TypeCast;
import com.torneno.core.expr.fn.convert.UiCollectValidationAppianInternal;
import com.torneno.core.expr.fn.convert.UiTransformRequiredAppianInternal;
import com.torneno.core.expr.fn.currency.Cent;
import com.torneno.core.expr.fn.currency.Currency;
import com.torneno.core.expr.fn.currency.Dollar;
import com.torneno.core.expr.fn.currency.Euro;
import com.torneno.core.expr.fn.currency.Fixed;
import com.torneno.core.expr.fn.currency.Franc;
import com.torneno.core.expr.fn.currency.Peseta;
import com.torneno.core.expr.fn.currency.Pound;
import com.torneno.core.expr.fn.currency.Rupee;
import com.torneno.core.expr.fn.currency.Sheqel;
import com.torneno.core.expr.fn.currency.Won;
import com.torneno.core.expr.fn.currency.Yen;
import com.torneno.core.expr.fn.datetime.DateConstructor;
import com.torneno.core.expr.fn.datetime.DateDifference;
import com.torneno.core.expr.fn.datetime.Day;
import com.torneno.core.expr.fn.datetime.DayOfYear;
import com.torneno.core.expr.fn.datetime.Days360;
import com.torneno.core.expr.fn.datetime.DaysInDate;
import com.torneno.core.expr.fn.datetime.DaysInMonth;
import com.torneno.core.expr.fn.datetime.EDate;
import com.torneno.core.expr.fn.datetime.EndOfMonth;
import com.torneno.core.expr.fn.datetime.Hour;
import com.torneno.core.expr.fn.datetime.IntervalDS;
import com.torneno.core.expr.fn.datetime.IsLeapYear;
import com.torneno.core.expr.fn.datetime.LastNDays;
import com.torneno.core.expr.fn.datetime.LastNDaysSince;
import com.torneno.core.expr.fn.datetime.Milli;
import com.torneno.core.expr.fn.datetime.Minute;
import com.torneno.core.expr.fn.datetime.Month;
import com.torneno.core.expr.fn.datetime.NetWorkDays;
import com.torneno.core.expr.fn.datetime.Now;
import com.torneno.core.expr.fn.datetime.NowAppianInternal;
import com.torneno.core.expr.fn.datetime.Second;
import com.torneno.core.expr.fn.datetime.TimeConstructor;
import com.torneno.core.expr.fn.datetime.TimeValue;
import com.torneno.core.expr.fn.datetime.TimestampConstructor;
import com.torneno.core.expr.fn.datetime.TimezoneId;
import com.torneno.core.expr.fn.datetime.TimezoneMinutes;
import com.torneno.core.expr.fn.datetime.ToGMT;
import com.torneno.core.expr.fn.datetime.ToLocal;
import com.torneno.core.expr.fn.datetime.Today;
import com.torneno.core.expr.fn.datetime.WeekNumber;
import com.torneno.core.expr.fn.datetime.Weekday;
import com.torneno.core.expr.fn.datetime.WorkDay;
import com.torneno.core.expr.fn.datetime.Year;
import com.torneno.core.expr.fn.datetime.YearFraction;
import com.torneno.core.expr.fn.designer.IncrementCounter;
import com.torneno.core.expr.fn.designer.RuleInputDesignObjectTypeIdsConstant;
import com.torneno.core.expr.fn.dynamic.CallAppianInternal;
import com.torneno.core.expr.fn.dynamic.CountIf;
import com.torneno.core.expr.fn.dynamic.EvalIsolatedUiAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalPathAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.fn.dynamic.FindScopedLocalVariables;
import com.torneno.core.expr.fn.dynamic.GetRuleInputsAppianInternal;
import com.torneno.core.expr.fn.dynamic.Indirect;
import com.torneno.core.expr.fn.dynamic.ListItemTypeConvertFunction;
import com.torneno.core.expr.fn.dynamic.ListItemTypeConverter;
import com.torneno.core.expr.fn.dynamic.Map;
import com.torneno.core.expr.fn.dynamic.StructureAppianInternal;
import com.torneno.core.expr.fn.dynamic.SumIf;
import com.torneno.core.expr.fn.dynamic.Trace;
import com.torneno.core.expr.fn.info.Breakpoint;
import com.torneno.core.expr.fn.info.ContainsTypes;
import com.torneno.core.expr.fn.info.CurrentUser;
import com.torneno.core.expr.fn.info.Default;
import com.torneno.core.expr.fn.info.DictionaryOf;
import com.torneno.core.expr.fn.info.DisplayTimingData;
import com.torneno.core.expr.fn.info.Empty;
import com.torneno.core.expr.fn.info.Exact;
import com.torneno.core.expr.fn.info.Hyperlink;
import com.torneno.core.expr.fn.info.Identity;
import com.torneno.core.expr.fn.info.Ignore;
import com.torneno.core.expr.fn.info.Info;
import com.torneno.core.expr.fn.info.IsAnyNull;
import com.torneno.core.expr.fn.info.IsBlank;
import com.torneno.core.expr.fn.info.IsComponentTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsDefault;
import com.torneno.core.expr.fn.info.IsEven;
import com.torneno.core.expr.fn.info.IsInfinite;
import com.torneno.core.expr.fn.info.IsListTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsLogical;
import com.torneno.core.expr.fn.info.IsNegativeInfinity;
import com.torneno.core.expr.fn.info.IsNonText;
import com.torneno.core.expr.fn.info.IsNull;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.info.IsNumber;
import com.torneno.core.expr.fn.info.IsOdd;
import com.torneno.core.expr.fn.info.IsPositiveInfinity;
import com.torneno.core.expr.fn.info.IsSystemTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsText;
import com.torneno.core.expr.fn.info.IssueError;
import com.torneno.core.expr.fn.info.LastExceptionFunction;
import com.torneno.core.expr.fn.info.ListType;
import com.torneno.core.expr.fn.info.Locale;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.fn.info.Nvl;
import com.torneno.core.expr.fn.info.PrivilegeNotFoundExceptionAppianInternal;
import com.torneno.core.expr.fn.info.RecentRequestDataFunction;
import com.torneno.core.expr.fn.info.RuntimeEqualsAppianInternal;
import com.torneno.core.expr.fn.info.RuntimeTypeOf;
import com.torneno.core.expr.fn.info.Self;
import com.torneno.core.expr.fn.info.TestBean;
import com.torneno.core.expr.fn.info.TypeFor;
import com.torneno.core.expr.fn.info.TypeOf;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.fn.info.Typename;
import com.torneno.core.expr.fn.info.Types;
import com.torneno.core.expr.fn.logical.False;
import com.torneno.core.expr.fn.logical.Not;
import com.torneno.core.expr.fn.logical.True;
import com.torneno.core.expr.fn.looping.All;
import com.torneno.core.expr.fn.looping.Any;
import com.torneno.core.expr.fn.looping.Apply;
import com.torneno.core.expr.fn.looping.ApplyWithCustomIdentifiers;
import com.torneno.core.expr.fn.looping.Filter;
import com.torneno.core.expr.fn.looping.Merge;
import com.torneno.core.expr.fn.looping.None;
import com.torneno.core.expr.fn.looping.Reduce;
import com.torneno.core.expr.fn.looping.Reject;
import com.torneno.core.expr.fn.math.Abs;
import com.torneno.core.expr.fn.math.Accumulate;
import com.torneno.core.expr.fn.math.BitAnd;
import com.torneno.core.expr.fn.math.BitOr;
import com.torneno.core.expr.fn.math.BitXor;
import com.torneno.core.expr.fn.math.Ceiling;
import com.torneno.core.expr.fn.math.Combin;
import com.torneno.core.expr.fn.math.Delta;
import com.torneno.core.expr.fn.math.DoubleConstant;
import com.torneno.core.expr.fn.math.Duplicate;
import com.torneno.core.expr.fn.math.Enumerate;
import com.torneno.core.expr.fn.math.Even;
import com.torneno.core.expr.fn.math.Exp;
import com.torneno.core.expr.fn.math.Factorial;
import com.torneno.core.expr.fn.math.FactorialDouble;
import com.torneno.core.expr.fn.math.Floor;
import com.torneno.core.expr.fn.math.Fraction;
import com.torneno.core.expr.fn.math.GeStep;
import com.torneno.core.expr.fn.math.Int;
import com.torneno.core.expr.fn.math.Ln;
import com.torneno.core.expr.fn.math.Log;
import com.torneno.core.expr.fn.math.Log10;
import com.torneno.core.expr.fn.math.MRound;
import com.torneno.core.expr.fn.math.Mod;
import com.torneno.core.expr.fn.math.Multinomial;
import com.torneno.core.expr.fn.math.Odd;
import com.torneno.core.expr.fn.math.Power;
import com.torneno.core.expr.fn.math.Predecessor;
import com.torneno.core.expr.fn.math.Product;
import com.torneno.core.expr.fn.math.Quotient;
import com.torneno.core.expr.fn.math.RandomBetween;
import com.torneno.core.expr.fn.math.RandomValue;
import com.torneno.core.expr.fn.math.RangeConstructor;
import com.torneno.core.expr.fn.math.Roman;
import com.torneno.core.expr.fn.math.Round;
import com.torneno.core.expr.fn.math.RoundDown;
import com.torneno.core.expr.fn.math.RoundUp;
import com.torneno.core.expr.fn.math.SeriesSum;
import com.torneno.core.expr.fn.math.Sign;
import com.torneno.core.expr.fn.math.Sqrt;
import com.torneno.core.expr.fn.math.SqrtPi;
import com.torneno.core.expr.fn.math.Successor;
import com.torneno.core.expr.fn.math.Sum;
import com.torneno.core.expr.fn.math.SumProduct;
import com.torneno.core.expr.fn.math.SumSquares;
import com.torneno.core.expr.fn.math.SumX2MY2;
import com.torneno.core.expr.fn.math.SumX2PY2;
import com.torneno.core.expr.fn.math.SumXMY2;
import com.torneno.core.expr.fn.math.Trunc;
import com.torneno.core.expr.fn.record.UserRecordIdentifier;
import com.torneno.core.expr.fn.records.DiscoverRecordBindings;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.ref.IsReference;
import com.torneno.core.expr.fn.ref.UpdateFileUploadMetadataAppianInternal;
import com.torneno.core.expr.fn.sail.RichTextDisplayField;
import com.torneno.core.expr.fn.sail.RichTextTypes;
import com.torneno.core.expr.fn.security.Md5;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.fn.serialization.Internalize;
import com.torneno.core.expr.fn.security.Sha;
import com.torneno.core.expr.fn.security.Sha1;
import com.torneno.core.expr.fn.security.Sha224;
import com.torneno.core.expr.fn.security.Sha256;
import com.torneno.core.expr.fn.security.Sha384;
import com.torneno.core.expr.fn.security.Sha512;
import com.torneno.core.expr.fn.set.Contains;
import com.torneno.core.expr.fn.set.Difference;
import com.torneno.core.expr.fn.set.In;
import com.torneno.core.expr.fn.set.Intersection;
import com.torneno.core.expr.fn.set.SymmetricDifference;
import com.torneno.core.expr.fn.set.Union;
import com.torneno.core.expr.fn.stat.Average;
import com.torneno.core.expr.fn.stat.AverageDeviation;
import com.torneno.core.expr.fn.stat.Count;
import com.torneno.core.expr.fn.stat.CountZeroOnNull;
import com.torneno.core.expr.fn.stat.Frequency;
import com.torneno.core.expr.fn.stat.GeometricMean;
import com.torneno.core.expr.fn.stat.GreatestCommonDenominator;
import com.torneno.core.expr.fn.stat.HarmonicMean;
import com.torneno.core.expr.fn.stat.LeastCommonMultiple;
import com.torneno.core.expr.fn.stat.Max;
import com.torneno.core.expr.fn.stat.Median;
import com.torneno.core.expr.fn.stat.Min;
import com.torneno.core.expr.fn.stat.Mode;
import com.torneno.core.expr.fn.stat.Percentile;
import com.torneno.core.expr.fn.stat.Quartile;
import com.torneno.core.expr.fn.stat.Rank;
import com.torneno.core.expr.fn.stat.StandardDeviation;
import com.torneno.core.expr.fn.stat.StandardDeviationPopulation;
import com.torneno.core.expr.fn.stat.Subtotal;
import com.torneno.core.expr.fn.stat.Variance;
import com.torneno.core.expr.fn.stat.VariancePopulation;
import com.torneno.core.expr.fn.systemicons.GetIconIndicatorIdAppianInternal;
import com.torneno.core.expr.fn.systemicons.GetIconNewsEventIdAppianInternal;
import com.torneno.core.expr.fn.systemicons.GetSystemIconIdForRecordAppianInternal;
import com.torneno.core.expr.fn.text.Char;
import com.torneno.core.expr.fn.text.CharAt;
import com.torneno.core.expr.fn.text.Clean;
import com.torneno.core.expr.fn.text.CleanWith;
import com.torneno.core.expr.fn.text.Code;
import com.torneno.core.expr.fn.text.CodeAt;
import com.torneno.core.expr.fn.text.Combine;
import com.torneno.core.expr.fn.text.Concat;
import com.torneno.core.expr.fn.text.Concatenate;
import com.torneno.core.expr.fn.text.Extract;
import com.torneno.core.expr.fn.text.ExtractAnswers;
import com.torneno.core.expr.fn.text.Find;
import com.torneno.core.expr.fn.text.FindAll;
import com.torneno.core.expr.fn.text.FromHtml;
import com.torneno.core.expr.fn.text.FromHtmlUniform;
import com.torneno.core.expr.fn.text.Initials;
import com.torneno.core.expr.fn.text.Input;
import com.torneno.core.expr.fn.text.InsertKey;
import com.torneno.core.expr.fn.text.InsertKeyVal;
import com.torneno.core.expr.fn.text.InsertQuestions;
import com.torneno.core.expr.fn.text.Join;
import com.torneno.core.expr.fn.text.Key;
import com.torneno.core.expr.fn.text.KeyVal;
import com.torneno.core.expr.fn.text.Left;
import com.torneno.core.expr.fn.text.Len;
import com.torneno.core.expr.fn.text.LenBytes;
import com.torneno.core.expr.fn.text.Like;
import com.torneno.core.expr.fn.text.Link;
import com.torneno.core.expr.fn.text.LinkString;
import com.torneno.core.expr.fn.text.Lower;
import com.torneno.core.expr.fn.text.Mid;
import com.torneno.core.expr.fn.text.PadLeft;
import com.torneno.core.expr.fn.text.PadRight;
import com.torneno.core.expr.fn.text.Proper;
import com.torneno.core.expr.fn.text.Repeat;
import com.torneno.core.expr.fn.text.Replace;
import com.torneno.core.expr.fn.text.ReplaceNamedTokensAppianInternal;
import com.torneno.core.expr.fn.text.Resource;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.fn.text.Right;
import com.torneno.core.expr.fn.text.Search;
import com.torneno.core.expr.fn.text.SearchAll;
import com.torneno.core.expr.fn.text.Soundex;
import com.torneno.core.expr.fn.text.Split;
import com.torneno.core.expr.fn.text.Strip;
import com.torneno.core.expr.fn.text.StripHtml;
import com.torneno.core.expr.fn.text.StripHtmlUniform;
import com.torneno.core.expr.fn.text.StripWith;
import com.torneno.core.expr.fn.text.Substitute;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.fn.text.ToBinaryUnitsAppianInternal;
import com.torneno.core.expr.fn.text.ToHtml;
import com.torneno.core.expr.fn.text.ToHtmlUniform;
import com.torneno.core.expr.fn.text.ToString;
import com.torneno.core.expr.fn.text.Trim;
import com.torneno.core.expr.fn.text.TrimLeadingAndTrailingWhitespace;
import com.torneno.core.expr.fn.text.Upper;
import com.torneno.core.expr.fn.text.ValueOf;
import com.torneno.core.expr.fn.text.XmlParse;
import com.torneno.core.expr.fn.trig.Acos;
import com.torneno.core.expr.fn.trig.Acosh;
import com.torneno.core.expr.fn.trig.Asin;
import com.torneno.core.expr.fn.trig.Asinh;
import com.torneno.core.expr.fn.trig.Atan;
import com.torneno.core.expr.fn.trig.Atan2;
import com.torneno.core.expr.fn.trig.Atanh;
import com.torneno.core.expr.fn.trig.Cos;
import com.torneno.core.expr.fn.trig.Cosh;
import com.torneno.core.expr.fn.trig.Degrees;
import com.torneno.core.expr.fn.trig.Radians;
import com.torneno.core.expr.fn.trig.Sin;
import com.torneno.core.expr.fn.trig.Sinh;
import com.torneno.core.expr.fn.trig.Tan;
import com.torneno.core.expr.fn.trig.Tanh;
import com.torneno.core.expr.fn.url.BaseUrlAppianInternal;
import com.torneno.core.expr.fn.url.UrlForAdminAppianInternal;
import com.torneno.core.expr.fn.url.UrlForDesignAppianInternal;
import com.torneno.core.expr.fn.url.UrlForQuickAppsAppianInternal;
import com.torneno.core.expr.fn.url.UrlForTempoAppianInternal;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch;
import com.torneno.core.expr.fn.vector.ASort;
import com.torneno.core.expr.fn.vector.ASortIndices;
import com.torneno.core.expr.fn.vector.Append;
import com.torneno.core.expr.fn.vector.AppendListAppianInternal;
import com.torneno.core.expr.fn.vector.AppendListsAppianInternal;
import com.torneno.core.expr.fn.vector.DSort;
import com.torneno.core.expr.fn.vector.DSortIndices;
import com.torneno.core.expr.fn.vector.Delete;
import com.torneno.core.expr.fn.vector.DropLeft;
import com.torneno.core.expr.fn.vector.DropRight;
import com.torneno.core.expr.fn.vector.Flatten;
import com.torneno.core.expr.fn.vector.Ins;
import com.torneno.core.expr.fn.vector.Insert;
import com.torneno.core.expr.fn.vector.Length;
import com.torneno.core.expr.fn.vector.Lin;
import com.torneno.core.expr.fn.vector.MaskContains;
import com.torneno.core.expr.fn.vector.MaskNull;
import com.torneno.core.expr.fn.vector.MergeInto;
import com.torneno.core.expr.fn.vector.Prepend;
import com.torneno.core.expr.fn.vector.RejectNull;
import com.torneno.core.expr.fn.vector.Reverse;
import com.torneno.core.expr.fn.vector.Rotate;
import com.torneno.core.expr.fn.vector.Update;
import com.torneno.core.expr.fn.vector.UpdateArray;
import com.torneno.core.expr.fn.vector.Where;
import com.torneno.core.expr.fn.vector.WhereContains;
import com.torneno.core.expr.fn.vector.WhereIn;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.server.fn.designview.BindingsDictionaryToNestedChoiceFunction;
import com.torneno.core.expr.server.fn.designview.GetFriendlyAddNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetNodeDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetParameterDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetParseModelAtPath;
import com.torneno.core.expr.server.fn.designview.GetParseModelFunction;
import com.torneno.core.expr.server.fn.designview.GetSystemRuleMetadataMap;
import com.torneno.core.expr.server.fn.designview.GetTypeDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.ParseModelToExpression;
import com.torneno.core.expr.server.fn.designview.ShouldHeaderEditLinkBeHidden;
import com.torneno.core.expr.server.fn.designview.TagSelectedPathAppianInternal;
import com.torneno.core.expr.server.fn.designview.UpdateParseModelFunction;
import com.torneno.core.expr.server.fn.designview.WrapDesignInfoAppianInternal;
import com.torneno.core.expr.server.fn.dtd.CanConfigurePrimaryKeyComponent;
import com.torneno.core.expr.server.fn.dtd.DatatypeDesignerTypePickerSearchConstant;
import com.torneno.core.expr.server.fn.dtd.DatatypeXsdElementsGridDataFunction;
import com.torneno.core.expr.server.fn.dtd.HasImpactedDataStores;
import com.torneno.core.expr.server.fn.dtd.IsDTEEnabledForDataStores;
import com.torneno.core.expr.server.fn.dtd.IsDTEEnabledForDataTypes;
import com.torneno.core.expr.server.fn.dtd.SafeToOverwriteLatestDatatypeVersion;
import com.torneno.core.expr.server.fn.dtd.UpdateDataStoreSchemas;
import com.torneno.core.expr.server.fn.dtd.ValidateDataStores;
import com.torneno.core.expr.server.fn.ia.FormatIaGridHierarchyData;
import com.torneno.core.expr.server.fn.ia.RemoveIaGridHierarchyData;
import com.torneno.core.expr.server.fn.ia.UpdateIaGridHierarchyData;
import com.torneno.core.expr.server.fn.interfacedesigner.IfcDesignerLoadAppianInternal;
import com.torneno.core.expr.server.fn.interfacedesigner.IfcDesignerSaveAppianInternal;
import com.torneno.core.expr.server.fn.interfacedesigner.SystemTypeIdToRuleMap;
import com.torneno.core.expr.server.fn.object.ObjectActionFunction;
import com.torneno.core.expr.server.fn.object.ObjectDisplayString;
import com.torneno.core.expr.server.fn.object.ObjectGet;
import com.torneno.core.expr.server.fn.object.ObjectOrder;
import com.torneno.core.expr.server.fn.object.ObjectProperty;
import com.torneno.core.expr.server.fn.object.ObjectPropertyInfo;
import com.torneno.core.expr.server.fn.object.ObjectPropertyList;
import com.torneno.core.expr.server.fn.object.ObjectReadAction;
import com.torneno.core.expr.server.fn.object.ObjectSelect;
import com.torneno.core.expr.server.fn.query.QueryEntity;
import com.torneno.core.expr.server.fn.query.QueryProcessAnalytics;
import com.torneno.core.expr.server.fn.query.QueryUser;
import com.torneno.core.expr.server.fn.query.QueryUserRecord;
import com.torneno.core.expr.server.fn.ruledesigner.ExpressionRuleEvalWithContext;
import com.torneno.core.expr.server.fn.ruledesigner.ExpressionRuleProfileFunction;
import com.torneno.core.expr.fn.test.AppianAssertEquals;
import com.torneno.core.expr.fn.test.AppianAssertTrue;
import com.torneno.core.expr.fn.test.NormalizeUiExpression;
import com.torneno.core.expr.server.fn.test.StartExprDesigner;
import com.torneno.core.expr.server.fn.viewmodel.DesignViewViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.ExpressionViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.KeywordedViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.NavigatorViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.PositionalViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.RecordGridDesignViewViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.webapi.WebApiProfileFunction;
import com.torneno.core.type.enums.GetEnumValuesAppianInternal;
import com.torneno.environments.core.BaseWorkingCalendarProvider;
import com.torneno.core.type.enums.IsEnumTypeAppianInternal;
import com.torneno.process.expression.ExpressionFunctionsConfig;
import com.torneno.security.auth.ldap.LdapTestAuthenticationFunction;
import com.torneno.security.auth.saml.functions.SamlIdpMetadataValidatorFunction;
import com.torneno.security.auth.saml.functions.SamlSpMetadataProviderFunction;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.expression.Function;
import com.torneno.suiteapi.expression.FunctionCategory;
import com.torneno.suiteapi.expression.FunctionParameter;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.uidesigner.ValidateNewUserPasswordFunction;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the table exists once per class loader. It is filled the first time
 * the class initializes, for example on the first call to getFunction, register or main. Each
 * lookup method below reads the maps that the static block has already filled.
 */
public class FunctionRepository {

  /**
   * Used by the two registration blocks that catch InvalidTypeException and by the debug trace
   * that keyword assignment writes.
   */
  private static final Logger LOG = Logger.getLogger(FunctionRepository.class);

  /**
   * Every registered function, keyed by Id; lookups go through getFunction and register refuses
   * duplicates. The stored value is the very instance passed in, so one object registered under
   * several names is shared by all of those names and by every caller that looks it up.
   */
  private static final java.util.Map<Id, Evaluable> fns = new HashMap<Id, Evaluable>();
  /**
   * Subset of fns for entries registered with the availability flag false. The same instance is
   * stored in both maps. Because unregister removes from both maps, this map never holds a key
   * that fns lacks, as long as all changes go through these methods.
   */
  private static final java.util.Map<Id, Evaluable> javaOnlyFns = new HashMap<Id, Evaluable>();
  /**
   * One working-calendar provider is handed to every calendar function below that takes one. Java
   * runs static field initializers and static blocks in textual order, so this field is already
   * set when the calendar registrations in the block use it.
   */
  private static final WorkingCalendarProvider CALENDAR_PROVIDER = new BaseWorkingCalendarProvider();

  static {
    // Run on its own (the command-line main), the class finds no evaluation environment set up by
    // a host: it sets up the minimal one, with the system types that the functions read.
    if (!EvaluationEnvironment.isConfigured() && !EvaluationEnvironment.bootstrapIsConfigured()) {
      // Both checks must be false before the minimal environment is installed; if either a full or
      // a bootstrap environment is already present, that setup is kept and nothing here overrides
      // it.
      MinimalEvaluationEnvironment.configureWithOverrides(new DefaultSettingsProvider(), new DefaultThunkWithSystemCdts());
    }
    // Special functions are registered before anything else, so any later register call with one
    // of their Ids throws instead of replacing them. One map is keyed by strings and the other by
    // Id, and the same generic helper handles both.
    registerSpecialFunctions(Parse.SPECIAL_FUNCTION);
    registerSpecialFunctions(Parse.SPECIAL_FUNCTION_BY_ID);

    // The number-base conversions use the two-argument register, which passes true, so they go
    // into fns only and getJavaOnlyFunction returns null for them.
    register("bin2dec", new Bin2Dec());
    register("bin2hex", new Bin2Hex());
    register("bin2oct", new Bin2Oct());
    register("dec2bin", new Dec2Bin());
    register("dec2hex", new Dec2Hex());
    register("dec2oct", new Dec2Oct());
    register("hex2bin", new Hex2Bin());
    register("hex2dec", new Hex2Dec());
    register("hex2oct", new Hex2Oct());
    register("oct2bin", new Oct2Bin());
    register("oct2dec", new Oct2Dec());
    register("oct2hex", new Oct2Hex());

    // These higher-order functions, flatten included, pass false, so each one is stored in
    // javaOnlyFns as well as fns. getFunction and getJavaOnlyFunction therefore both find them.
    register("all", new All(), false);
    register("any", new Any(), false);
    register("apply", new Apply(), false);
    register("applyWithCustomIdentifiers", new ApplyWithCustomIdentifiers(), false);
    register("filter", new Filter(), false);
    register("none", new None(), false);
    register("reduce", new Reduce(), false);
    register("reject", new Reject(), false);
    register("merge", new Merge(), false);
    register(Flatten.FN_ID, new Flatten(), false);

    // Each calendar function gets the shared CALENDAR_PROVIDER. calisworkdate is a second name
    // with its own CalIsWorkDay instance, not the calisworkday object, and CalTimeZoneId is built
    // with no provider at all.
    register("caladddays", new CalAddDays(CALENDAR_PROVIDER));
    register("caladdhours", new CalAddHours(CALENDAR_PROVIDER));
    register("calisworkday", new CalIsWorkDay(CALENDAR_PROVIDER));
    register("calisworkdate", new CalIsWorkDay(CALENDAR_PROVIDER));
    register("calisworktime", new CalIsWorkTime(CALENDAR_PROVIDER));
    register("caltimezoneid", new CalTimeZoneId());
    register("calworkdays", new CalWorkDays(CALENDAR_PROVIDER));
    register("calworkhours", new CalWorkHours(CALENDAR_PROVIDER));

    register("complex", new Complex());

    // Every complex-number function gets its own instance under exactly one name; none of the
    // names in this group has an alias.
    register("imabs", new ImAbs());
    register("imaginary", new Imaginary());
    register("imargument", new ImArgument());
    register("imconjugate", new ImConjugate());
    register("imcos", new ImCos());
    register("imdiv", new ImDiv());
    register("imexp", new ImExp());
    register("imln", new ImLn());
    register("imlog10", new ImLog10());
    register("imlog2", new ImLog2());
    register("impower", new ImPower());
    register("improduct", new ImProduct());
    register("imreal", new ImReal());
    register("imsin", new ImSin());
    register("imsqrt", new ImSqrt());
    register("imstring", new ImString());
    register("imsub", new ImSub());
    register("imsum", new ImSum());

    // cast and typecast are built without a type. Each to* name in the block below binds a Caster
    // to one fixed Type at construction instead.
    register("cast", new Cast());
    register("typecast", new TypeCast());

    // Every Caster construction sits in one try block. If any constructor throws
    // InvalidTypeException, the casters after it in this block are skipped, the error is logged,
    // and registration carries on with convert. Where a new caster goes in this block therefore
    // decides whether an earlier failure takes it down as well.
    try {
      // touniformstring and tobinary both target Type.STRING. Aliases in this block are separate
      // Caster objects that share only their target type, so each one takes its own name from its
      // own key.
      register("touniformstring", new Caster(Type.STRING));
      register("tobinary", new Caster(Type.STRING));

      // Four names map to Type.INTEGER here, and torole further down maps to the same type.
      register("tonumber", new Caster(Type.INTEGER));
      register("tolong", new Caster(Type.INTEGER));
      register("toint", new Caster(Type.INTEGER));
      register("tointeger", new Caster(Type.INTEGER));

      register("todecimal", new Caster(Type.DOUBLE));
      register("tofloat", new Caster(Type.DOUBLE));
      register("todouble", new Caster(Type.DOUBLE));

      // toplaindate and toplaintimestamp use the DATE and TIMESTAMP types. The names at the end of
      // the block (todate, datevalue, todatetime, totimestamp) use the _WITH_TZ variants, so
      // changing one group leaves the other alone.
      register("toplaindate", new Caster(Type.DATE));
      register("totime", new Caster(Type.TIME));
      register("toplaintimestamp", new Caster(Type.TIMESTAMP));

      register("tobean", new Caster(Type.BEAN));
      register("toportlet", new Caster(Type.PORTLET));
      register("topage", new Caster(Type.PAGE));
      register("toforum", new Caster(Type.FORUM));
      // Three names resolve to DISCUSSION_THREAD: the underscored spelling, the joined spelling
      // and totopic.
      register("todiscussion_thread", new Caster(Type.DISCUSSION_THREAD));
      register("todiscussionthread", new Caster(Type.DISCUSSION_THREAD));
      register("totopic", new Caster(Type.DISCUSSION_THREAD));
      register("tomessage", new Caster(Type.MESSAGE));
      // Knowledge-center casting has three spellings (underscored, joined and the short tokc),
      // each a separate Caster for KNOWLEDGE_CENTER.
      register("toknowledge_center", new Caster(Type.KNOWLEDGE_CENTER));
      register("tokc", new Caster(Type.KNOWLEDGE_CENTER));
      register("toknowledgecenter", new Caster(Type.KNOWLEDGE_CENTER));
      register("tocommunity", new Caster(Type.COMMUNITY));
      register("totask", new Caster(Type.TASK));
      register("toprocess", new Caster(Type.PROCESS));
      // toprocessmodel and totemplate both target PROCESS_MODEL, while toprocess targets PROCESS.
      register("toprocessmodel", new Caster(Type.PROCESS_MODEL));
      register("totemplate", new Caster(Type.PROCESS_MODEL));

      register("toattachment", new Caster(Type.ATTACHMENT));

      // torole targets Type.INTEGER, the same type as tonumber. toboolean and toyesno both target
      // BOOLEAN.
      register("torole", new Caster(Type.INTEGER));
      register("toboolean", new Caster(Type.BOOLEAN));
      register("toyesno", new Caster(Type.BOOLEAN));

      register("tofolder", new Caster(Type.FOLDER));
      register("todocument", new Caster(Type.DOCUMENT));
      // touser targets USERNAME, topeople targets USER_OR_GROUP and tocontent targets
      // DOCUMENT_OR_FOLDER, so these names do not all share the type of the matching link
      // functions below.
      register("touser", new Caster(Type.USERNAME));
      register("togroup", new Caster(Type.GROUP));
      register("topeople", new Caster(Type.USER_OR_GROUP));
      register("tocontent", new Caster(Type.DOCUMENT_OR_FOLDER));

      register("toemailrecipient", new Caster(Type.EMAIL_RECIPIENT));
      register("toemailaddress", new Caster(Type.EMAIL_ADDRESS));
      // toduration and the two interval spellings all target INTERVAL_D_S.
      register("toduration", new Caster(Type.INTERVAL_D_S));
      register("tointerval_d_s", new Caster(Type.INTERVAL_D_S));
      register("tointervalds", new Caster(Type.INTERVAL_D_S));
      register("tonote", new Caster(Type.NOTE));

      // Each content caster targets a distinct CONTENT_ type, so none of these names is an alias
      // of another.
      register("tocontentitem", new Caster(Type.CONTENT_ITEM));
      register("tocontentdocument", new Caster(Type.CONTENT_DOCUMENT));
      register("tocontentfolder", new Caster(Type.CONTENT_FOLDER));
      register("tocontentkc", new Caster(Type.CONTENT_KNOWLEDGE_CENTER));
      register("tocontentcommunity", new Caster(Type.CONTENT_COMMUNITY));
      register("tocontentrule", new Caster(Type.CONTENT_RULE));
      register("tocontentconstant", new Caster(Type.CONTENT_CONSTANT));

      // todate and datevalue target DATE_WITH_TZ; todatetime and totimestamp target
      // TIMESTAMP_WITH_TZ.
      register("todate", new Caster(Type.DATE_WITH_TZ));
      register("datevalue", new Caster(Type.DATE_WITH_TZ));
      register("todatetime", new Caster(Type.TIMESTAMP_WITH_TZ));
      register("totimestamp", new Caster(Type.TIMESTAMP_WITH_TZ));
    } catch (InvalidTypeException e) {
      // Only InvalidTypeException is caught. Any other exception, including the
      // IllegalArgumentException that register throws for a repeated name, escapes the static
      // block and fails class initialization.
      LOG.error("Could not obtain list of type during casting function registration.", e);
    }

    register("convert", new Convert());
    register("displayvalue", new DisplayValue());

    // One Externalize instance, built around a TypenameForDisplay that resolves types through
    // Type::getType, is registered under four names. register sets a name only on an unnamed
    // instance, so this object keeps the name taken from the do_externalize key, which is the
    // first it is registered under.
    Externalize externalize = new Externalize(new TypenameForDisplay(Type::getType));
    register("do_externalize", externalize);
    register("externalize", externalize);
    register("externalize2", externalize);
    register("externalize1", externalize);

    // The same sharing applies here: a single Internalize object answers three names and is named
    // from the do_internalize key.
    Internalize internalize = new Internalize();
    register("do_internalize", internalize);
    register("dbinternalize", internalize);
    register("internalize", internalize);

    // lookup and lookupindex are two separate Lookup instances, not one shared object.
    register("lookup", new Lookup());
    register("lookupindex", new Lookup());

    // The boolean passed to the traverse functions separates the plain names (false) from the
    // ui-prefixed names (true). Only apply and reduce have a ui-prefixed form; traversefind does
    // not.
    register("traversefind", new TraverseFind(false));
    register("traverseapply", new TraverseApply(false));
    register("traversereduce", new TraverseReduce(false));

    register("uitraverseapply", new TraverseApply(true));
    register("uitraversereduce", new TraverseReduce(true));
    register("uicollectvalidation_appian_internal", new UiCollectValidationAppianInternal());
    register("uitransformrequired_appian_internal", new UiTransformRequiredAppianInternal());
    register("updatefileuploadmetadata_appian_internal", new UpdateFileUploadMetadataAppianInternal());
    register("tobinaryunits_appian_internal", new ToBinaryUnitsAppianInternal());
    register("toexpression_appian_internal", new ToExpressionAppianInternal());
    register("queryfilter_appian_internal", new QueryFilterAppianInternal());

    // Each currency name and its plural get separate instances of the same class. fixed, currency
    // and the rest have no plural alias beyond the ones listed.
    register("fixed", new Fixed());
    register("dollar", new Dollar());
    register("dollars", new Dollar());
    register("euro", new Euro());
    register("euros", new Euro());
    register("pound", new Pound());
    register("pounds", new Pound());
    register("yen", new Yen());
    register("yens", new Yen());
    register("currency", new Currency());
    register("cent", new Cent());
    register("cents", new Cent());
    register("franc", new Franc());
    register("francs", new Franc());
    register("peseta", new Peseta());
    register("pesetas", new Peseta());
    register("rupee", new Rupee());
    register("rupees", new Rupee());
    register("won", new Won());
    register("wons", new Won());
    register("sheqel", new Sheqel());
    register("sheqels", new Sheqel());

    register("date", new DateConstructor());
    // datedif and datedifference are two DateDifference objects, and day and days are two Day
    // objects. Most date names below follow this pattern of one class under a singular and a
    // plural or long form.
    register("datedif", new DateDifference());
    register("datedifference", new DateDifference());
    register("weekday", new Weekday());
    register("day", new Day());
    register("days", new Day());
    register("days360", new Days360());
    // DayOfYear is held in a local only to register it; no other name reuses doy.
    DayOfYear doy = new DayOfYear();
    register("dayofyear", doy);
    register("daysindate", new DaysInDate());
    register("daysinmonth", new DaysInMonth());
    register("edate", new EDate());
    register("eomonth", new EndOfMonth());
    register("hour", new Hour());
    register("hours", new Hour());
    register("interval_d_s", new IntervalDS());
    register("intervalds", new IntervalDS());
    register("isleapyear", new IsLeapYear());
    register("lastndays", new LastNDays());
    register("lastndayssince", new LastNDaysSince());
    register("milli", new Milli());
    register("millisecond", new Milli());
    register("millis", new Milli());
    register("milliseconds", new Milli());
    register("minute", new Minute());
    register("minutes", new Minute());
    register("month", new Month());
    register("months", new Month());
    register("networkdays", new NetWorkDays());
    register("networkday", new NetWorkDays());
    // now and nowtimestamp are two Now objects. The internal-suffixed now function that follows
    // uses a different class.
    register("now", new Now());
    register("nowtimestamp", new Now());
    register("now_appian_internal", new NowAppianInternal());
    register("second", new Second());
    register("seconds", new Second());
    // time is built with TimeConstructor, while timestamp and datetime both use
    // TimestampConstructor.
    register("time", new TimeConstructor());
    register("timestamp", new TimestampConstructor());
    register("datetime", new TimestampConstructor());
    register("timevalue", new TimeValue());
    // timezoneid and timezone use different classes, TimezoneId and TimezoneMinutes, even though
    // the names are close.
    register("timezoneid", new TimezoneId());
    register("timezone", new TimezoneMinutes());
    register("today", new Today());
    register("todaydate", new Today());
    // local, gmtoffset and fromlocal all use ToGMT; tolocal, localoffset and gmt all use ToLocal.
    // These aliases don't track the class names, so check the class behind a name before changing
    // its behaviour.
    register("local", new ToGMT());
    register("gmtoffset", new ToGMT());
    register("fromlocal", new ToGMT());
    register("tolocal", new ToLocal());
    register("localoffset", new ToLocal());
    register("gmt", new ToLocal());
    register("weeknum", new WeekNumber());
    register("weeks", new WeekNumber());
    // workday and workdays both use WorkDay, which is a separate class from NetWorkDays and from
    // the calendar-provider functions above.
    register("workday", new WorkDay());
    register("workdays", new WorkDay());
    register("year", new Year());
    register("years", new Year());
    register("yearfrac", new YearFraction());
    register("yearfraction", new YearFraction());

    register("isenumtype_appian_internal", new IsEnumTypeAppianInternal());
    register("getenumvalues_appian_internal", new GetEnumValuesAppianInternal());

    // Map here is the imported expression-function class, not java.util.Map. That is why the field
    // declarations and registerSpecialFunctions spell java.util.Map in full.
    register("countif", new CountIf());
    // eval and indirect are two Indirect objects.
    register("eval", new Indirect());
    register("indirect", new Indirect());
    register("map", new Map());
    register("sumif", new SumIf());
    register("trace", new Trace());
    register("evalwithcontext_appian_internal", new EvalWithContextAppianInternal());
    register("evalisolatedui_appian_internal", new EvalIsolatedUiAppianInternal());
    register("getruleinputs_appian_internal", new GetRuleInputsAppianInternal());

    register("call_appian_internal", new CallAppianInternal());
    register("evalpath_appian_internal", new EvalPathAppianInternal());
    register("structure_appian_internal", new StructureAppianInternal());
    register("findscopedlocalvariables_appian_internal", new FindScopedLocalVariables());

    register("currentuser", new CurrentUser());
    register("loggedinuser", new CurrentUser());
    // In this group, breakpoint is the only function registered with false, so it is the only one
    // here that getJavaOnlyFunction also returns.
    register("breakpoint_appian_internal", new Breakpoint(), false);
    register("default", new Default());
    register("empty", new Empty());
    register("exact", new Exact());
    register("hyperlink", new Hyperlink());
    register("ignore", new Ignore());
    // Info is given a new LanguageVersionConfig at construction; the static block runs once per
    // class initialization, so exactly one is created for this entry.
    register("info", new Info(new LanguageVersionConfig()));
    register("identity", new Identity());
    // Each pair here is two instances of one class: isanynull and isanyna, isinfinite and
    // isinfinity, islogical and isboolean, and isnull and isna just below.
    register("isanynull", new IsAnyNull());
    register("isanyna", new IsAnyNull());
    register("isblank", new IsBlank());
    register("isdefault", new IsDefault());
    register("iseven", new IsEven());
    register("isinfinite", new IsInfinite());
    register("isinfinity", new IsInfinite());
    register("islogical", new IsLogical());
    register("isboolean", new IsLogical());
    register("isnegativeinfinity", new IsNegativeInfinity());
    register("isnontext", new IsNonText());
    register("isnull", new IsNull());
    register("isna", new IsNull());
    register("isnullorempty_appian_internal", new IsNullOrEmpty());
    register("runtimeequals_appian_internal", new RuntimeEqualsAppianInternal());
    register("isnumber", new IsNumber());
    register("isodd", new IsOdd());
    register("ispositiveinfinity", new IsPositiveInfinity());
    // error and exception are two IssueError objects, and lasterror and lastexception below are
    // two LastExceptionFunction objects.
    register("error", new IssueError());
    register("privilegenotfoundexception_appian_internal", new PrivilegeNotFoundExceptionAppianInternal());
    register("exception", new IssueError());
    register("istext", new IsText());
    register("lasterror", new LastExceptionFunction());
    register("lastexception", new LastExceptionFunction());
    // listtype passes true to ListType; this is the only place in the file that builds a ListType.
    register("listtype", new ListType(true));
    // Locale here is the imported expression-function class. That is why registerKeywords writes
    // java.util.Locale.US in full.
    register("locale", new Locale());
    register("null", new Null());
    register("nvl", new Nvl());
    register("runtimetypeof", new RuntimeTypeOf());
    register("containstypes_appian_internal", new ContainsTypes());
    register("self", new Self());
    register("testbean", new TestBean());
    // typename and typenames use the no-argument Typename. The i18n variant registered further
    // down passes true, and typeof and type are two TypeOf objects.
    register("typename", new Typename());
    register("typenames", new Typename());
    register("typeof", new TypeOf());
    register("type", new TypeOf());
    register("types", new Types());
    register("typefor", new TypeFor());
    register("isreference", new IsReference());
    register("displaytimingdata_appian_internal", new DisplayTimingData());
    register("issystemtype_appian_internal", new IsSystemTypeAppianInternal());
    register("islisttype_appian_internal", new IsListTypeAppianInternal());
    register("iscomponenttype_appian_internal", new IsComponentTypeAppianInternal());
    // These names come from constants on their classes rather than literals, so renaming the
    // constant renames the function and any clash with a literal elsewhere still throws.
    register(RecentRequestDataFunction.FUNCTION_ID, new RecentRequestDataFunction());
    register("getfeaturetoggle_appian_internal", new GetFeatureToggleAppianInternal());
    register(DictionaryOf.FN_ID, new DictionaryOf());

    // The URL helpers are grouped in a private method that runs at this point. Because it calls
    // register, its names face the same duplicate check and the same order as the inline calls.
    registerSystemUrlsAppianInternalFunctions();
    register("geticonindicatorid_appian_internal", new GetIconIndicatorIdAppianInternal());
    register("geticonnewseventid_appian_internal", new GetIconNewsEventIdAppianInternal());
    register("getsystemiconidforrecord_appian_internal", new GetSystemIconIdForRecordAppianInternal());

    // Each link name and its k-prefixed and 3-suffixed forms build their own Link. Each is given
    // the portable settings provider, a null second argument, the opaque URL builder, the object
    // type and a path segment. The document forms pass one more string argument than the folder,
    // community, group, forum, topic and process forms.
    register("linktodocument", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DOCUMENT, "/doc/", "fProcess"));
    register("klinktodocument", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DOCUMENT, "/doc/", "fProcess"));
    register("klinktodocument3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DOCUMENT, "/doc/", "fProcess"));
    register("linktofolder", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FOLDER, "/folder/"));
    register("klinktofolder", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FOLDER, "/folder/"));
    register("klinktofolder3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FOLDER, "/folder/"));
    register("linktoknowledgecenter", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.KNOWLEDGE_CENTER, ""));
    register("klinktoknowledgecenter", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.KNOWLEDGE_CENTER, ""));
    register("klinktoknowledgecenter3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.KNOWLEDGE_CENTER, ""));
    register("linktocommunity", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.COMMUNITY, "/community/"));
    register("klinktocommunity", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.COMMUNITY, "/community/"));
    register("klinktocommunity3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.COMMUNITY, "/community/"));
    // The user links use LinkString, which is built from only the settings provider, USERNAME and
    // the path segment. They get neither the opaque URL builder nor the null argument that the
    // Link forms receive.
    register("linktouser", new LinkString(PortableFunctionRepository.settingsProvider(), Type.USERNAME, "/user/"));
    register("klinktouser", new LinkString(PortableFunctionRepository.settingsProvider(), Type.USERNAME, "/user/"));
    register("klinktouser3", new LinkString(PortableFunctionRepository.settingsProvider(), Type.USERNAME, "/user/"));
    register("linktogroup", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.GROUP, "/group/"));
    register("klinktogroup", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.GROUP, "/group/"));
    register("klinktogroup3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.GROUP, "/group/"));
    register("linktoforum", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FORUM, "/forum/"));
    register("klinktoforum", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FORUM, "/forum/"));
    register("klinktoforum3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.FORUM, "/forum/"));
    register("linktotopic", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DISCUSSION_THREAD, "/thread/"));
    register("klinktotopic", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DISCUSSION_THREAD, "/thread/"));
    register("klinktotopic3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.DISCUSSION_THREAD, "/thread/"));
    register("linktoprocessdashboard", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS, "/proc/"));
    register("klinktoprocessdashboard", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS, "/proc/"));
    register("klinktoprocessdashboard3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS, "/proc/"));
    register("linktoprocessmodeldashboard", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS_MODEL, "/model/"));
    register("klinktoprocessmodeldashboard", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS_MODEL, "/model/"));
    register("klinktoprocessmodeldashboard3", new Link(PortableFunctionRepository.settingsProvider(), null, PortableFunctionRepository.opaqueUrlBuilder(), Type.PROCESS_MODEL, "/model/"));

    // false, not and true are each single-name registrations with no aliases.
    register("false", new False());
    register("not", new Not());
    register("true", new True());

    register("abs", new Abs());
    // Pairs such as accumulate and cumsum, duplicate and replicate, and enumerate and enum each
    // build two instances of one class. The same holds for the value-suffixed forms of ceiling,
    // floor and the round functions below.
    register("accumulate", new Accumulate());
    register("cumsum", new Accumulate());
    register("bitand", new BitAnd());
    register("bitor", new BitOr());
    register("bitxor", new BitXor());
    register("ceiling", new Ceiling());
    register("ceilingvalue", new Ceiling());
    register("combin", new Combin());
    register("delta", new Delta());
    register("duplicate", new Duplicate());
    register("replicate", new Duplicate());
    register("enumerate", new Enumerate());
    register("enum", new Enumerate());
    register("even", new Even());
    register("exp", new Exp());
    register("fact", new Factorial());
    register("factdouble", new FactorialDouble());
    register("floor", new Floor());
    register("floorvalue", new Floor());
    register("fraction", new Fraction());
    register("gestep", new GeStep());
    register("int", new Int());
    register("ln", new Ln());
    register("log", new Log());
    register("logbase", new Log());
    register("log10", new Log10());
    register("mod", new Mod());
    register("mround", new MRound());
    register("multinomial", new Multinomial());
    register("odd", new Odd());
    register("power", new Power());
    // pred and predecessor, like succ and successor further down, are two instances each, so
    // either spelling resolves on its own key.
    register("pred", new Predecessor());
    register("predecessor", new Predecessor());
    register("product", new Product());
    register("quotient", new Quotient());
    register("randbetween", new RandomBetween());
    // rand and random share the RandomValue class, while randbetween uses RandomBetween.
    register("rand", new RandomValue());
    register("random", new RandomValue());
    register("range", new RangeConstructor());
    register("roman", new Roman());
    register("romanform", new Roman());
    register("round", new Round());
    register("roundvalue", new Round());
    register("rounddown", new RoundDown());
    register("rounddownvalue", new RoundDown());
    register("roundup", new RoundUp());
    register("roundupvalue", new RoundUp());
    register("seriessum", new SeriesSum());
    register("sign", new Sign());
    register("sqrt", new Sqrt());
    register("sqrtpi", new SqrtPi());
    register("succ", new Successor());
    register("successor", new Successor());
    register("sum", new Sum());
    register("sumproduct", new SumProduct());
    register("sumsq", new SumSquares());
    register("sumx2my2", new SumX2MY2());
    register("sumx2py2", new SumX2PY2());
    register("sumxmy2", new SumXMY2());
    // trunc and truncdigits both use Trunc with no argument; the digit handling, if any, lives in
    // that class.
    register("trunc", new Trunc());
    register("truncdigits", new Trunc());
    // Each named constant wraps a fixed double in DoubleConstant. ramanujan_soldner and soldner
    // pass the same literal, as do infinity and positiveinfinity with Double.POSITIVE_INFINITY.
    // pythagoras is computed as Math.sqrt(2), about 1.41421356, when the block runs.
    register("brun", new DoubleConstant(1.9021605823));
    register("catalan", new DoubleConstant(0.9159655941772190));
    register("embree_trefethen", new DoubleConstant(0.70258));
    register("erdos_borwein", new DoubleConstant(1.6066951524152917));
    register("euler_mascheroni", new DoubleConstant(0.5772156649015329));
    register("golden_ratio", new DoubleConstant(1.618033988749895));
    register("infinity", new DoubleConstant(Double.POSITIVE_INFINITY));
    register("landau_ramanujan", new DoubleConstant(0.7642236535892206));
    register("legendre", new DoubleConstant(1.08366));
    register("meiseel_mertens", new DoubleConstant(0.26149721284764277));
    // nan and negativeinfinity use Java's own Double.NaN and Double.NEGATIVE_INFINITY, and pi uses
    // Math.PI.
    register("nan", new DoubleConstant(Double.NaN));
    register("negativeinfinity", new DoubleConstant(Double.NEGATIVE_INFINITY));
    register("pi", new DoubleConstant(Math.PI));
    register("positiveinfinity", new DoubleConstant(Double.POSITIVE_INFINITY));
    register("pythagoras", new DoubleConstant(Math.sqrt(2)));
    register("ramanujan_soldner", new DoubleConstant(1.451369234883381));
    register("soldner", new DoubleConstant(1.451369234883381));
    register("twin_prime_constant", new DoubleConstant(0.6601618158468696));
    register("viswanath", new DoubleConstant(1.13198824));

    // Each hash name maps to its own class; sha and sha1 are distinct classes, not one class
    // registered twice.
    register("md5", new Md5());
    register("sha", new Sha());
    register("sha1", new Sha1());
    register("sha224", new Sha224());
    register("sha256", new Sha256());
    register("sha384", new Sha384());
    register("sha512", new Sha512());

    // union, unique, distinct and removeduplicates all build Union, so all four names share
    // whatever Union does with repeated items.
    register("contains", new Contains());
    register("difference", new Difference());
    register("in", new In());
    register("intersection", new Intersection());
    register("symmetricdifference", new SymmetricDifference());
    register("union", new Union());
    register("unique", new Union());
    register("distinct", new Union());
    register("removeduplicates", new Union());

    // Several names ending in a register the same class as the plain name: averagea with Average,
    // counta with Count, maxa with Max, mina with Min and modea with Mode. stdev and varp each
    // have three spellings.
    register("average", new Average());
    register("avg", new Average());
    register("averagea", new Average());
    register("avedev", new AverageDeviation());
    register("count", new Count());
    register("counta", new Count());
    // The count variant with the internal suffix is a separate class, CountZeroOnNull, not a Count
    // alias.
    register("countzeroonnull_appian_internal", new CountZeroOnNull());
    register("frequency", new Frequency());
    register("geomean", new GeometricMean());
    register("gcd", new GreatestCommonDenominator());
    register("harmean", new HarmonicMean());
    register("lcm", new LeastCommonMultiple());
    register("max", new Max());
    register("maxa", new Max());
    register("median", new Median());
    register("min", new Min());
    register("mina", new Min());
    register("mode", new Mode());
    register("modea", new Mode());
    register("percentile", new Percentile());
    register("quartile", new Quartile());
    register("rank", new Rank());
    register("rankorder", new Rank());
    register("stdev", new StandardDeviation());
    register("stddev", new StandardDeviation());
    register("stdeva", new StandardDeviation());
    register("stdevp", new StandardDeviationPopulation());
    register("stddevp", new StandardDeviationPopulation());
    register("stdevpa", new StandardDeviationPopulation());
    register("subtotal", new Subtotal());
    register("var", new Variance());
    register("variance", new Variance());
    register("varp", new VariancePopulation());
    register("varpa", new VariancePopulation());
    register("variancep", new VariancePopulation());

    register("userrecordidentifier_appian_internal", new UserRecordIdentifier());

    // char, utf8 and unicode all use Char; ascii and code both use Code.
    register("char", new Char());
    register("utf8", new Char());
    register("unicode", new Char());
    register("charat", new CharAt());
    register("clean", new Clean());
    register("cleanwith", new CleanWith());
    register("ascii", new Code());
    register("code", new Code());
    register("codeat", new CodeAt());
    register("combine", new Combine());
    // concat and string are plain Concat objects built with no arguments.
    register("concat", new Concat());
    register("string", new Concat());
    register("aquote", new Concat("\u2039", "\u203A"));
    register("copyright", new Concat("\u00A9", null));
    register("dquote", new Concat("\u201C", "\u201D"));
    register("rtrademark", new Concat(null, "\u00AE"));
    register("squote", new Concat("\u2018", "\u2019"));
    register("trademark", new Concat(null, "\u2122"));
    register("daquote", new Concat("\u00AB", "\u00BB"));
    register("chevron", new Concat("\u00AB", "\u00BB"));
    register("guillemet", new Concat("\u00AB", "\u00BB"));
    register("concatenate", new Concatenate());
    register("extract", new Extract());
    register("extractvalues", new Extract());
    register("extractanswers", new ExtractAnswers());
    register("find", new Find());
    register("findb", new Find());
    register("findindex", new Find());
    register("findall", new FindAll());
    register("findallindex", new FindAll());
    register("fromhtml", new FromHtml());
    register("fromhtmluniform", new FromHtmlUniform());
    register("initials", new Initials());
    register("input", new Input());
    register("inputdefault", new Input());
    register("inputformat", new Input());
    register("insertkey", new InsertKey());
    register("insertkeyval", new InsertKeyVal());
    register("insertquestions", new InsertQuestions());
    // join and joinarray use the one-argument Join constructor with the same literal, while
    // delimit uses the no-argument constructor.
    register("join", new Join(""));
    register("joinarray", new Join(""));
    register("delimit", new Join());
    register("key", new Key());
    register("keyval", new KeyVal());
    register("keyvalue", new KeyVal());
    // left, leftb, leftchars and leftbytes are four identical Left objects. The same holds for
    // right and its three forms below, and for mid and midb.
    register("left", new Left());
    register("leftb", new Left());
    register("leftchars", new Left());
    register("leftbytes", new Left());
    register("len", new Len());
    // lenb is the only byte-named text function with its own class, LenBytes; the other b-suffixed
    // names reuse the plain class.
    register("lenb", new LenBytes());
    register("like", new Like());
    register("matches", new Like());
    register("lower", new Lower());
    register("fold", new Lower());
    register("lowercase", new Lower());
    register("lcase", new Lower());
    register("mid", new Mid());
    register("midb", new Mid());
    register("padleft", new PadLeft());
    register("padright", new PadRight());
    register("proper", new Proper());
    register("initcap", new Proper());
    register("rept", new Repeat());
    register("replace", new Replace());
    register("replaceb", new Replace());
    register("resource", new Resource());
    register("resourceFromBundle_appian_internal", new ResourceFromBundleAppianInternal());
    register("right", new Right());
    register("rightb", new Right());
    register("rightchars", new Right());
    register("rightbytes", new Right());
    // Search is built with false for search, searchindex, vsearch and searchbindex, and with true
    // for searchb and vsearchb. Check which flag a name carries before adding another alias here.
    register("search", new Search(false));
    register("searchindex", new Search(false));
    register("vsearch", new Search(false));
    register("searchbindex", new Search(false));
    register("searchb", new Search(true));
    register("vsearchb", new Search(true));
    register("searchall", new SearchAll());
    register("searchallindex", new SearchAll());
    register("soundex", new Soundex());
    register("split", new Split());
    register("strip", new Strip());
    register("striphtml", new StripHtml());
    register("striphtmluniform", new StripHtmlUniform());
    register("stripwith", new StripWith());
    register("substitutetext", new Substitute());
    register("substitute", new Substitute());
    register("text", new Text());
    register("tohtml", new ToHtml());
    register("tohtmluniform", new ToHtmlUniform());
    // ToString construction can throw InvalidTypeException, so it has its own try block. If it
    // fails, tostring is absent and the registrations after it still run.
    try {
      register("tostring", new ToString());
    } catch (InvalidTypeException e) {
      LOG.error("Could not obtain list of type during ToString function registration.", e);
    }
    register("trim", new Trim());
    register("trimLeadingAndTrailingWhitespace_appian_internal", new TrimLeadingAndTrailingWhitespace());
    register("upper", new Upper());
    register("uppercase", new Upper());
    register("ucase", new Upper());
    register("value", new ValueOf());
    // xmlparse, parsexml, xml, xmlvalue and xmlattr are five XmlParse objects built the same way,
    // so any difference between them must come from the name each carries.
    register("xmlparse", new XmlParse());
    register("parsexml", new XmlParse());
    register("xml", new XmlParse());
    register("xmlvalue", new XmlParse());
    register("xmlattr", new XmlParse());
    register("replacenamedtokens_appian_internal", new ReplaceNamedTokensAppianInternal());

    register("acos", new Acos());
    register("acosh", new Acosh());
    register("asin", new Asin());
    register("asinh", new Asinh());
    register("atan", new Atan());
    register("atan2", new Atan2());
    register("atanh", new Atanh());
    register("cos", new Cos());
    register("cosh", new Cosh());
    register("degrees", new Degrees());
    register("radians", new Radians());
    register("sin", new Sin());
    register("sinh", new Sinh());
    register("tan", new Tan());
    register("tanh", new Tanh());

    // The two internal append-list functions pass false and join javaOnlyFns; append and prepend
    // do not.
    register("append", new Append());
    register("appendlist_appian_internal", new AppendListAppianInternal(), false);
    register("appendlists_appian_internal", new AppendListsAppianInternal(), false);
    // sort is a second ASort, and the index and indices spellings each get their own ASortIndices
    // or DSortIndices.
    register("asort", new ASort());
    register("sort", new ASort());
    register("asortindices", new ASortIndices());
    register("asortindex", new ASortIndices());
    register("delete", new Delete());
    register("remove", new Delete());
    register("dropleft", new DropLeft());
    register("dropl", new DropLeft());
    register("ldrop", new DropLeft());
    register("dropright", new DropRight());
    register("dropr", new DropRight());
    register("rdrop", new DropRight());
    register("dsort", new DSort());
    register("dsortindices", new DSortIndices());
    register("dsortindex", new DSortIndices());
    // Index is referred to by its full package for both index and property, and Select is written
    // the same way below; neither is among the imports.
    register("index", new com.torneno.core.expr.fn.vector.Index());
    register("property", new com.torneno.core.expr.fn.vector.Index());
    register("insert", new Insert());
    register("ins", new Ins());
    // length and lengthnonull both pass true to Length, while lengthwithnull passes false.
    register("length", new Length(true));
    register("lengthnonull", new Length(true));
    register("lengthwithnull", new Length(false));
    register("lin", new Lin());
    register("maskin", new Lin());
    register("maskcontains", new MaskContains());
    register("masknull", new MaskNull());
    register("maskna", new MaskNull());
    register("reverse", new Reverse());
    register("rotate", new Rotate());
    register("where", new Where());
    register("wherecontains", new WhereContains());
    register("wherein", new WhereIn());
    register("select", new com.torneno.core.expr.fn.vector.Select());
    register("prepend", new Prepend());
    register("update", new Update());
    register("modify", new Update());
    register("updatearray", new UpdateArray());
    register("mergeinto_appian_internal", new MergeInto());
    register("idgriddata_appian_internal", new IdGridDataAppianInternal());
    register(RejectNull.FN_ID, new RejectNull());

    // These two pass true explicitly, which has the same effect as the two-argument register; both
    // classes are written with their full package here.
    register("dereference", new com.torneno.core.expr.fn.ref.Dereference(), true);
    register("devariant_appian_internal", new com.torneno.core.expr.fn.ref.Devariant(), true);

    // The datatype-designer functions mostly take their Ids from FUNCTION_ID constants on their
    // classes; the last one uses a literal name.
    register("dtd_griddata_appian_internal", new DatatypeXsdElementsGridDataFunction());
    register(DatatypeDesignerTypePickerSearchConstant.FUNCTION_ID, new DatatypeDesignerTypePickerSearchConstant());
    register(CanConfigurePrimaryKeyComponent.FUNCTION_ID, new CanConfigurePrimaryKeyComponent());
    register(SafeToOverwriteLatestDatatypeVersion.FUNCTION_ID, new SafeToOverwriteLatestDatatypeVersion());
    register(ValidateDataStores.FUNCTION_ID, new ValidateDataStores());
    register(UpdateDataStoreSchemas.FUNCTION_ID, new UpdateDataStoreSchemas());
    register(HasImpactedDataStores.FUNCTION_ID, new HasImpactedDataStores());
    register(IsDTEEnabledForDataStores.FUNCTION_ID, new IsDTEEnabledForDataStores());
    register("isDTEEnabledForDataTypes", new IsDTEEnabledForDataTypes());

    // A single ObjectGet instance serves both the objectGet and objectGetQuery names and is named
    // from the objectGet key, since that key comes first. All ten object functions pass false, so
    // every one of them is Java-only as well.
    ObjectGet objectGet = new ObjectGet();
    register("objectAction_appian_internal", new ObjectActionFunction(), false);
    register("objectDisplayString_appian_internal", new ObjectDisplayString(), false);
    register("objectGet_appian_internal", objectGet, false);
    register("objectGetQuery_appian_internal", objectGet, false);
    register("objectOrder_appian_internal", new ObjectOrder(), false);
    register("objectProperty_appian_internal", new ObjectProperty(), false);
    register("objectPropertyInfo_appian_internal", new ObjectPropertyInfo(), false);
    register("objectPropertyList_appian_internal", new ObjectPropertyList(), false);
    register("objectReadAction_appian_internal", new ObjectReadAction(), false);
    register("objectSelect_appian_internal", new ObjectSelect(), false);

    // The three grid-hierarchy functions use the default flag, so they are in fns only.
    register("formatIaGridData_appian_internal", new FormatIaGridHierarchyData());
    register("removeIaGridData_appian_internal", new RemoveIaGridHierarchyData());
    register("updateGridData_appian_internal", new UpdateIaGridHierarchyData());

    // The query functions for entities, users and user records each get their own class, all
    // registered with the default flag.
    register("queryentity_appian_internal", new QueryEntity());
    register("queryuser_appian_internal", new QueryUser());
    register("queryuserrecord_appian_internal", new QueryUserRecord());

    register("erd_evalwithcontext_appian_internal", new ExpressionRuleEvalWithContext());
    register("profile_expression_rule_appian_internal", new ExpressionRuleProfileFunction());

    // The designer helpers below all use the default flag. Their names mix camel case and lower
    // case, and whether a lookup tells them apart depends on how Id compares names.
    register("interfaceDesignerLoad_appian_internal", new IfcDesignerLoadAppianInternal());
    register("interfaceDesignerSave_appian_internal", new IfcDesignerSaveAppianInternal());
    register("bindingsToNestedChoice_appian_internal", new BindingsDictionaryToNestedChoiceFunction());
    register("toFriendlyName_appian_internal", new GetFriendlyNameAppianInternal());
    register("getFriendlyAddName_appian_internal", new GetFriendlyAddNameAppianInternal());
    register("getNodeDisplayName_appian_internal", new GetNodeDisplayNameAppianInternal());
    register("getNodeTypeDisplayName_appian_internal", new GetNodeTypeDisplayNameAppianInternal());
    register("getParameterDisplayName_appian_internal", new GetParameterDisplayNameAppianInternal());
    register("getParseModelAtPath_appian_internal", new GetParseModelAtPath());
    register("getparsemodel_appian_internal", new GetParseModelFunction());
    register("getSystemRuleMetadataMap_appian_internal", new GetSystemRuleMetadataMap());
    register("getTypeDisplayName_appian_internal", new GetTypeDisplayNameAppianInternal());
    register("parseModelToExpression_appian_internal", new ParseModelToExpression());
    register("tagSelectedPath_appian_internal", new TagSelectedPathAppianInternal());
    register("updateparsemodel_appian_internal", new UpdateParseModelFunction());
    register("variableBindingsSearch_appian_internal", new VariableBindingsSearch());
    register("wrapDesignInfo_appian_internal", new WrapDesignInfoAppianInternal());
    register("shouldHeaderEditLinkBeHidden_appian_internal", new ShouldHeaderEditLinkBeHidden());

    register("profile_webapi_appian_internal", new WebApiProfileFunction());

    // server-side viewModelCreators
    register("designView_viewModelCreator_appian_internal", new DesignViewViewModelCreatorAppianInternal());
    register(
        "rtd_designView_viewModelCreator_appian_internal",
        new RecordGridDesignViewViewModelCreatorAppianInternal());
    register("navigator_viewModelCreator_appian_internal", new NavigatorViewModelCreatorAppianInternal());
    register(
        "designView_expressionViewModelCreator_appian_internal",
        new ExpressionViewModelCreatorAppianInternal());
    register(
        "designView_keywordedViewModelCreator_appian_internal",
        new KeywordedViewModelCreatorAppianInternal());
    register(
        "designView_positionalViewModelCreator_appian_internal",
        new PositionalViewModelCreatorAppianInternal());

    // This is the only Typename built with an argument (true); typename and typenames above use
    // the no-argument form.
    register("typenamei18n_appian_internal", new Typename(true));

    // One class serves both directions, with the converter constant passed in choosing
    // scalar-to-vector or vector-to-scalar.
    register("scalarToVectorType_appian_internal", new ListItemTypeConvertFunction(ListItemTypeConverter.SCALAR_TO_VECTOR));
    register("vectorToScalarType_appian_internal", new ListItemTypeConvertFunction(ListItemTypeConverter.VECTOR_TO_SCALAR));

    // One RichTextTypes instance is both registered under its own id and handed to
    // RichTextDisplayField. The display field and getFunction under RichTextTypes.FN_ID therefore
    // share the same object.
    RichTextTypes richTextTypes = new RichTextTypes();
    register(RichTextTypes.FN_ID, richTextTypes);
    register(RichTextDisplayField.FN_ID, new RichTextDisplayField(richTextTypes));

    register(RuleInputDesignObjectTypeIdsConstant.FN_ID, new RuleInputDesignObjectTypeIdsConstant());

    register("incrementCounter", new IncrementCounter());

    // These two are registered with an explicit Id in Domain.SYS instead of a plain name.
    // getFunction(String) builds new Id(name), so it finds them only if that Id equals the one
    // built with Domain.SYS; getFunction(Id) with the domain always matches.
    register(new Id(Domain.SYS, "queryprocessanalytics"), new QueryProcessAnalytics());

    register(new Id(Domain.SYS, "readOnly"), new ReadOnly());

    // These instances come from static factory methods on SystemTypeIdToRuleMap rather than
    // constructors.
    register("getSystemTypeRule_appian_internal", SystemTypeIdToRuleMap.getSystemTypeRuleAppianInternal());
    register("isTypeInSystemMap_appian_internal", SystemTypeIdToRuleMap.isTypeInSystemMapAppianInternal());

    // The LDAP test and the two SAML metadata functions come from the security packages and use
    // the default flag.
    register("testldapconfiguration_appian_internal", new LdapTestAuthenticationFunction());

    register("validateidpmetadata_appian_internal", new SamlIdpMetadataValidatorFunction());
    register("generatespmetadata_appian_internal", new SamlSpMetadataProviderFunction());

    // The four testing functions are registered only when the enableInternalTestingApplication
    // toggle reads true at class initialization. Turning the toggle on later does not add them,
    // since the block runs once.
    if (ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
        .enableInternalTestingApplication()) {
      register("normalizeuiexpression", new NormalizeUiExpression());

      register("assertequals", new AppianAssertEquals());
      register("asserttrue", new AppianAssertTrue());
      register("startexprdesigner", new StartExprDesigner());
    }

    register("discoverrecordbindings_appian_internal", new DiscoverRecordBindings());

    // The password-validation function comes from the user-interface designer package and is the
    // last real function registered before the Unsupported names.
    register("validatenewuserpassword_appian_internal", new ValidateNewUserPasswordFunction());

    // Unsupported
    unsupported("accrintm");
    // Each name below gets an Unsupported object that is given its own name. They go into fns like
    // any function, so getFunction returns them rather than null, they appear in getFunctionNames,
    // and a later register of the same name throws.
    unsupported("disc");
    unsupported("dollarde");
    unsupported("dollarfr");
    unsupported("effect");
    unsupported("fvschedule");
    unsupported("intrate");
    unsupported("mirr");
    unsupported("nominal");
    unsupported("nper");
    unsupported("pricedisc");
    unsupported("received");
    unsupported("tbilleq");
    unsupported("tbillprice");
    unsupported("tbillyield");
    unsupported("xirr");

    unsupported("daverage");
    unsupported("dcount");
    unsupported("dcounta");
    unsupported("dget");
    unsupported("dmax");
    unsupported("dmin");
    unsupported("dproduct");
    unsupported("dstdev");
    unsupported("dstdevp");
    unsupported("dsum");
    unsupported("dvar");
    unsupported("dvarp");
    unsupported("getpivotdata");

    // call, register and sql are Unsupported too. The CallAppianInternal class is registered above
    // under a different name, so this call entry does not clash with it.
    unsupported("call");
    unsupported("register");
    unsupported("sql");

    // The Bessel and bond-pricing names follow the same rule: they are listed so that a lookup
    // resolves, but they resolve to an Unsupported object.
    unsupported("besseli");
    unsupported("besselj");
    unsupported("besselk");
    unsupported("bessely");
    unsupported("accrint");
    unsupported("amordegrc");
    unsupported("amorlinc");
    unsupported("coupdaybs");
    unsupported("coupdays");
    unsupported("coupdaysnc");
    unsupported("coupncd");
    unsupported("coupnum");
    unsupported("couppcd");
    unsupported("cumipmt");
    unsupported("cumprinc");
    unsupported("duration");
    unsupported("mduration");
    unsupported("oddfprice");
    unsupported("oddlprice");
    unsupported("oddlyield");
    unsupported("price");
    unsupported("pricemat");
    unsupported("rate");
    unsupported("yieldmat");

    // The cell and reference names and the matrix names below are treated the same way and cannot
    // collide with any function registered earlier, or the block would have thrown.
    unsupported("cell");
    unsupported("iserr");
    unsupported("iserror");
    unsupported("isref");
    unsupported("address");
    unsupported("areas");
    unsupported("column");
    unsupported("columns");
    unsupported("hlookup");
    unsupported("match");
    unsupported("offset");
    unsupported("row");
    unsupported("rows");
    unsupported("transpose");

    unsupported("mdeterm");
    unsupported("minverse");
    unsupported("mmult");

    // The statistical distribution names end the Unsupported list; any one of them can be given a
    // real implementation only by removing it here first, or register will refuse the second
    // entry.
    unsupported("betadist");
    unsupported("betainv");
    unsupported("binomdist");
    unsupported("chidist");
    unsupported("chiinv");
    unsupported("chitest");
    unsupported("confidence");
    unsupported("correl");
    unsupported("covar");
    unsupported("critbinom");
    unsupported("expondist");
    unsupported("fdist");
    unsupported("finv");
    unsupported("fisher");
    unsupported("fisherinv");
    unsupported("forecast");
    unsupported("ftest");
    unsupported("gammadist");
    unsupported("gammainv");
    unsupported("gammaln");
    unsupported("growth");
    unsupported("hypergeomdist");
    unsupported("intercept");
    unsupported("kurt");
    unsupported("large");
    unsupported("linest");
    unsupported("logest");
    unsupported("loginv");
    unsupported("lognormdist");
    unsupported("negbinomdist");
    unsupported("normdist");
    unsupported("norminv");
    unsupported("normsdist");
    unsupported("normsinv");
    unsupported("pearson");
    unsupported("percentilerank");
    unsupported("permut");
    unsupported("poisson");
    unsupported("prob");
    unsupported("skew");
    unsupported("slope");
    unsupported("small");
    unsupported("standardize");
    unsupported("steyx");
    unsupported("tdist");
    unsupported("tinv");
    unsupported("trend");
    unsupported("trimmean");
    unsupported("ttest");
    unsupported("weibull");
    unsupported("ztest");

    unsupported("phonetic");

    // Keywords are attached last, once every function above is in fns. Anything registered
    // afterwards through the public register methods gets no keywords from this pass.
    registerKeywords();
  }

  /**
   * Command-line listing: calling main initializes the class first, so the whole table, and the
   * environment setup when no host has done it, is ready before printing. The local array named
   * fns shadows the static map inside this method.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "On JDK7 FindBugs thinks System.out is null")
  public static void main(String[] args) {
    String[] fns = getFunctionNames();

    // The header shows how many names the table holds. Unsupported names and each alias count
    // separately, so the number is higher than the count of distinct classes.
    System.out.println("Functions (" + fns.length + "):");
    System.out.println("");
    // Names are printed one per line with a leading space, already in sorted order.
    for (String fn : fns) {
      System.out.println(" " + fn);
    }
  }

  /**
   * Collects the name part of every key in fns, which covers special functions, Java-only entries
   * and Unsupported entries. It sorts the names with AList.sortInPlace and returns a new array, so
   * callers may change it without touching the table.
   */
  public static String[] getFunctionNames() {
    AList<String> list = new AList<String>();
    for (Id id : fns.keySet()) {
      list.add(id.getName());
    }
    list.sortInPlace();
    return list.toArray(new String[list.size()]);
  }

  /**
   * Wraps the plain name in an Id and delegates. The result is null when nothing matches, as
   * HashMap.get returns for an absent key.
   */
  public static Evaluable getFunction(String functionName) {
    return getFunction(new Id(functionName));
  }

  /**
   * A direct map lookup, so matching depends on Id's equals and hashCode. The returned object is
   * the shared registered instance, not a copy, so changes to it are seen by every caller.
   */
  public static Evaluable getFunction(Id functionId) {
    return fns.get(functionId);
  }

  /**
   * Wraps the plain name in an Id for the Java-only map.
   */
  public static Evaluable getJavaOnlyFunction(String functionName) {
    return getJavaOnlyFunction(new Id(functionName));
  }

  /**
   * Answers only for entries registered with the flag false, so a function that getFunction finds
   * may still give null here.
   */
  public static Evaluable getJavaOnlyFunction(Id functionId) {
    return javaOnlyFns.get(functionId);
  }

  /**
   * Public registration with the default flag true, so the function goes into fns only; the same
   * duplicate check applies as during class initialization.
   */
  @VisibleForTesting
  public static void register(String name, Evaluable fn) {
    register(name, fn, true);
  }

  /**
   * Builds the Id from the plain name and passes the flag through; this is the path most of the
   * static block takes.
   */
  @VisibleForTesting
  public static void register(String name, Evaluable fn, boolean isAvailableInK) {
    Id nameId = new Id(name);
    register(nameId, fn, isAvailableInK);
  }

  /**
   * Id-based registration with the default flag true, used for the Domain.SYS entries and for
   * special functions keyed by Id.
   */
  @VisibleForTesting
  public static void register(Id id, Evaluable fn) {
    register(id, fn, true);
  }

  /**
   * The only place that writes the maps. It refuses an Id already mapped, names an unnamed
   * instance after the key, stores it in fns, and when the flag is false also stores it in
   * javaOnlyFns.
   */
  @VisibleForTesting
  public static void register(Id id, Evaluable fn, boolean isAvailableInK) {
    // Checked before any side effect, so a rejected call leaves both maps and the instance's name
    // unchanged. A null fn passes this check and then throws NullPointerException at getName.
    if (fns.get(id) != null) {
      throw new IllegalArgumentException("Attempt to register '" + id + "' function multiple times.");
    }
    // Only unnamed instances are named. For an instance shared across several names, the first
    // registration sets the name and later ones keep it. For example, the shared ObjectGet takes
    // its name from the objectGet key and keeps it when registered again under the query name.
    if (fn.getName() == null) {
      fn.setName(id.getKey());
    }
    // A plain put, because the duplicate check above has already ruled out replacing an existing
    // entry.
    fns.put(id, fn);
    // The same instance goes into the Java-only map, so both maps refer to one object for that Id.
    if (!isAvailableInK) {
      javaOnlyFns.put(id, fn);
    }
  }

  /**
   * Removal by plain name, wrapped in an Id the same way as registration.
   */
  @VisibleForTesting
  public static boolean unregister(String name) {
    return unregister(new Id(name));
  }

  /**
   * Removes from javaOnlyFns as well so the subset rule holds, but the returned boolean reflects
   * fns only. The removed instance keeps the name register gave it, so registering it again under
   * another Id leaves that old name in place.
   */
  @VisibleForTesting
  public static boolean unregister(Id functionId) {
    javaOnlyFns.remove(functionId);
    return fns.remove(functionId) != null;
  }

  /**
   * Registers a fresh Unsupported under the given name with the default flag, so these entries
   * never land in javaOnlyFns.
   */
  private static void unsupported(String name) {
    register(name, new Unsupported(name));
  }

  /**
   * The type parameter lets one loop handle both the String-keyed and the Id-keyed
   * special-function maps. newInstance is called once per entry, so every name gets a fresh
   * SpecialFunction rather than a shared one.
   */
  @SuppressWarnings("unchecked")
  private static <T> void registerSpecialFunctions(java.util.Map<T, SpecialFactory> specialFnMap) {
    for (java.util.Map.Entry<T, SpecialFactory> entry : specialFnMap.entrySet()) {
      T fnId = entry.getKey();
      SpecialFunction fn = entry.getValue().newInstance();

      // The runtime key type picks the overload: Id keys are registered as they are, and String
      // keys are wrapped by new Id(name). Any other key type throws IllegalArgumentException,
      // which escapes the static block and fails class initialization.
      if (fnId instanceof Id) {
        register((Id) fnId, fn);
      } else if (fnId instanceof String) {
        register((String) fnId, fn);
      } else {
        throw new IllegalArgumentException("Unsupported function id type: " + fnId);
      }
    }
  }

  /**
   * Each URL helper gets the portable settings provider at construction, and all five use the
   * default availability flag.
   */
  private static void registerSystemUrlsAppianInternalFunctions() {
    register("baseurl_appian_internal", new BaseUrlAppianInternal(PortableFunctionRepository.settingsProvider()));
    register("urlforadmin_appian_internal", new UrlForAdminAppianInternal(PortableFunctionRepository.settingsProvider()));
    register("urlfordesign_appian_internal", new UrlForDesignAppianInternal(PortableFunctionRepository.settingsProvider()));
    register("urlforquickapps_appian_internal", new UrlForQuickAppsAppianInternal(PortableFunctionRepository.settingsProvider()));
    register("urlfortempo_appian_internal", new UrlForTempoAppianInternal(PortableFunctionRepository.settingsProvider()));
  }


  /**
   * Copies parameter names from the configured function catalogue onto matching Function objects,
   * so keyword arguments can be matched by name. It runs once, at the end of the static block.
   */
  private static void registerKeywords() {
    FeatureToggleConfiguration ftc =
        ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    // When the keyword feature toggle is off, no function gets keywords from configuration and the
    // config object is never read.
    if(!ftc.isExpressionFunctionKeywordEnabled()) {
      return;
    }

    // The catalogue is requested for java.util.Locale.US regardless of any user locale. The full
    // class name is needed because Locale in this file refers to the imported expression-function
    // class.
    ExpressionFunctionsConfig efc = ConfigObjectRepository.getConfigObject(ExpressionFunctionsConfig.class);
    FunctionCategory[] fcs = efc.getAllExpressionFunctions(java.util.Locale.US);
    for (FunctionCategory fc : fcs) {
      Function[] functions = fc.getFunctions();
      // Null function arrays and null entries are skipped rather than failing the whole pass.
      if (functions != null) {
        for (Function function : functions) {
          if (function != null) {
            // The Id is built from both domain and name, unlike getFunction(String). Configured
            // functions with a domain therefore match entries such as the Domain.SYS registrations
            // above.
            Id functionId = new Id(function.getDomain(), function.getName());
            try {
              Object fno = getFunction(functionId);
              // Entries that are absent (null fails instanceof) or are not
              // com.torneno.core.expr.fn.Function are skipped without a log line.
              if (fno instanceof com.torneno.core.expr.fn.Function) {
                com.torneno.core.expr.fn.Function fn = (com.torneno.core.expr.fn.Function) fno;
                List<String> params = new ArrayList<String>();
                FunctionParameter[] fps = function.getFunctionParameters();
                // setKeywords is called only with a non-empty array, so a function listed with no
                // parameters keeps whatever keywords it already had. Keywords follow the order of
                // the configured parameter array.
                if (fps != null && fps.length > 0) {
                  for (FunctionParameter fp : fps) {
                    String name = fp.getName();
                    params.add(name);
                  }
                  String[] keywords = params.toArray(new String[params.size()]);
                  fn.setKeywords(keywords);
                  // The string is built only when debug is on. For an Id printed as f with
                  // parameters a and b, the logged line ends in f(a, b).
                  if (LOG.isDebugEnabled()) {
                    String s = functionId + "(" + Joiner.on(", ").join(params) + ")";
                    LOG.debug("Registered function keywords: " + s);
                  }
                }
              }
            } catch (Exception e) {
              // Any exception for one function is logged only at debug level and the loop moves
              // on. A bad configuration entry leaves that function without keywords but stops
              // neither the remaining entries nor class initialization.
              LOG.debug("Problem registering function keywords", e);
            }
          }
        }
      }
    }
  }
}
