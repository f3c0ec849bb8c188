/*
 * Maps currency function names to their formatting implementations when the repository calls
 * registerFunctions. Most currencies get a singular and a plural name, and each name receives its
 * own new instance. Four entries have a single name: fixed, currency, the Swiss franc and the ISO
 * variant.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.currency.Cent;
import com.torneno.core.expr.fn.currency.Currency;
import com.torneno.core.expr.fn.currency.CurrencyWithISO;
import com.torneno.core.expr.fn.currency.Dollar;
import com.torneno.core.expr.fn.currency.Euro;
import com.torneno.core.expr.fn.currency.Fixed;
import com.torneno.core.expr.fn.currency.Franc;
import com.torneno.core.expr.fn.currency.Peseta;
import com.torneno.core.expr.fn.currency.Pound;
import com.torneno.core.expr.fn.currency.Rupee;
import com.torneno.core.expr.fn.currency.Sheqel;
import com.torneno.core.expr.fn.currency.SwissFranc;
import com.torneno.core.expr.fn.currency.Won;
import com.torneno.core.expr.fn.currency.Yen;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the currency formatting functions.
 */
public class CurrencyFunctions implements FunctionModule {

  /**
   * Each call builds fresh objects, so the singular and plural names run the same class but never
   * share one object. Deleting one alias line leaves the other spelling of that currency in place.
   */
  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("fixed", new Fixed());
    repository.register("dollar", new Dollar());
    repository.register("dollars", new Dollar());
    repository.register("euro", new Euro());
    repository.register("euros", new Euro());
    repository.register("pound", new Pound());
    repository.register("pounds", new Pound());
    repository.register("yen", new Yen());
    repository.register("yens", new Yen());
    repository.register("currency", new Currency());
    repository.register("cent", new Cent());
    repository.register("cents", new Cent());
    repository.register("franc", new Franc());
    repository.register("francs", new Franc());
    // SwissFranc takes its key from its own FN_ID constant. It is the only entry in this module
    // registered through the three-argument form, with false as the flag.
    repository.register(SwissFranc.FN_ID, new SwissFranc(), false);
    repository.register("peseta", new Peseta());
    repository.register("pesetas", new Peseta());
    repository.register("rupee", new Rupee());
    repository.register("rupees", new Rupee());
    repository.register("won", new Won());
    repository.register("wons", new Won());
    repository.register("sheqel", new Sheqel());
    repository.register("sheqels", new Sheqel());
    // The key comes from the FN_ID constant on CurrencyWithISO, so renaming that constant changes
    // the name bound here without any edit to this file.
    repository.register(CurrencyWithISO.FN_ID, new CurrencyWithISO());
  }
}
