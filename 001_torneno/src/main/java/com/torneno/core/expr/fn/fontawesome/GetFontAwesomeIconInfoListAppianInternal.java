/*
 * Builds one dictionary per FontAwesome icon, holding its id, raw class name, friendly name and a
 * list of alias friendly names. Returns them as a list of dictionaries, in resource order unless
 * an optional first argument asks for sorting by friendly name.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Function to provide the getfontawesomeiconinfolist_appian_internal function
 */
public class GetFontAwesomeIconInfoListAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getfontawesomeiconinfolist_appian_internal";
  /**
   * Keys of each returned dictionary; ASCENDING and DESCENDING are the only sort arguments that
   * change the order.
   */
  private static final String ID_KEY = "id";
  private static final String CLASS_NAME_KEY = "className";
  private static final String FRIENDLY_NAME_KEY = "friendlyName";
  private static final String ALIASES = "aliases";
  private static final String ASCENDING = "ascending";
  private static final String DESCENDING = "descending";


  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {

    // getAllIconList is called here only to size the list; the loop iterates the result of a
    // second call.
    List<Dictionary> dictionaryListRaw = new ArrayList<>(FontAwesomeIconResource.getAllIconList().size());
    List<FontAwesomeIconResource.FontAwesomeIconInfoContainer> infos = FontAwesomeIconResource.getAllIconList();
    for (FontAwesomeIconResource.FontAwesomeIconInfoContainer info: infos) {
      FontAwesomeIconResource.FontAwesomeRawAndFriendlyName names = FontAwesomeIconResource.getOfficialFontAwesomeName(info);
      List<FontAwesomeIconResource.FontAwesomeRawAndFriendlyName> iconAliasesAndOfficialName = info.getIconRawAndFriendlyNames();
      ArrayList<String> allAliases = new ArrayList<>();
      // Every name pair except the last becomes an alias; three pairs give two aliases, and a
      // single or empty list gives none, because size() - 1 bounds the loop.
      for (int i = 0; i < iconAliasesAndOfficialName.size() - 1; i++) {
        allAliases.add(iconAliasesAndOfficialName.get(i).getFriendlyName());
      }
      Dictionary d = new Dictionary(new String[] { ID_KEY, CLASS_NAME_KEY, FRIENDLY_NAME_KEY, ALIASES },
          new Value[] { Type.STRING.valueOf(info.getIconId()), Type.STRING.valueOf(names.getRawName()),
              Type.STRING.valueOf(names.getFriendlyName()), Value.valueOf(allAliases) });
      dictionaryListRaw.add(d);
    }
    Dictionary[] dictionaries = dictionaryListRaw.toArray(new Dictionary[0]);
    // Sorting happens only when an argument is present, and its string form must equal ascending
    // or descending exactly; any other value keeps the resource order.
    if (value.length > 0) {
      Comparator<Dictionary> comparator = Comparator.comparing(dictionary -> dictionary.get(FRIENDLY_NAME_KEY));
      String sortOrder = value[0].toString();
      if (ASCENDING.equals(sortOrder)) {
        // Arrays.sort on objects is stable, so icons with equal friendly names keep their resource
        // order.
        Arrays.sort(dictionaries, comparator);
      } else if (DESCENDING.equals(sortOrder)) {
        Arrays.sort(dictionaries, comparator.reversed());
      }
    }
    return Type.LIST_OF_DICTIONARY.valueOf(dictionaries);
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
