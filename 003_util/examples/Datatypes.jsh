// Asks com.torneno.type.util.Datatypes about a plain type (Text), a list type (Text?list) and a
// union of Text and Integer (TextOrNumber), registered in an in-memory type service.
import com.torneno.suiteapi.type.*;
import com.torneno.type.*;
import com.torneno.type.util.Datatypes;
import java.util.Arrays;
import java.util.List;

String ns = "http://www.appian.com/ae/types/2009";
Datatype text = new Datatype();
text.setId(AppianTypeLong.STRING); text.setFoundation(AppianTypeLong.STRING); text.setFlags(8);
text.setNamespace(ns); text.setNameWithinNamespace("Text");
Datatype number = new Datatype();
number.setId(AppianTypeLong.INTEGER); number.setFoundation(AppianTypeLong.INTEGER); number.setFlags(8);
number.setNamespace(ns); number.setNameWithinNamespace("Integer");
Datatype textList = new Datatype();
textList.setId(AppianTypeLong.LIST_OF_STRING); textList.setFoundation(AppianTypeLong.LIST);
textList.setTypeof(AppianTypeLong.STRING); textList.setFlags(8);
textList.setNamespace(ns); textList.setNameWithinNamespace("Text?list");
Datatype textOrNumber = new Datatype();
textOrNumber.setId(1000L); textOrNumber.setFoundation(AppianTypeLong.UNION);
textOrNumber.setNamespace(ns); textOrNumber.setNameWithinNamespace("TextOrNumber");
textOrNumber.setTypeProperties(new NamedTypedValue[] {
    new NamedTypedValue("keys", AppianTypeLong.LIST_OF_STRING, new String[] {"text", "number"}),
    new NamedTypedValue("types", AppianTypeLong.LIST_OF_INTEGER, new Long[] {AppianTypeLong.STRING, AppianTypeLong.INTEGER})});
ExtendedTypeService types = new MapBackedTypeService(List.of(text, number, textList, textOrNumber));

System.out.println("Text: XSD name " + Datatypes.getDatatypeExternalQName(text)
    + ", XSD atomic " + Datatypes.isXsdAtomicType(text, types) + ", union " + Datatypes.isUnionType(text));
System.out.println("Text?list: XSD name " + Datatypes.getDatatypeExternalQName(textList)
    + ", XSD atomic " + Datatypes.isXsdAtomicType(textList, types)
    + ", items of [a, b] " + Arrays.toString(Datatypes.asListOfVariantValue(types, new TypedValue(AppianTypeLong.LIST_OF_STRING, new Object[] {"a", "b"}))));
System.out.println("TextOrNumber: union " + Datatypes.isUnionType(textOrNumber)
    + " of " + Arrays.toString(Datatypes.getUnionTypes(textOrNumber)) + ", XSD union " + Datatypes.isXsdUnionType(textOrNumber, types));
try {
  Datatypes.getUnionTypes(text);
} catch (IllegalArgumentException e) {
  System.out.println("Not a union: " + e.getMessage());
}
try {
  Datatypes.asTypedValueList(List.of(new TypedValue(AppianTypeLong.STRING, "a")), null, false);
} catch (NullPointerException e) {
  System.out.println("No type service: " + e);
}
/exit
