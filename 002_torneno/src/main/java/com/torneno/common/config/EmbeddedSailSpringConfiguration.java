/*
 * Registers ten style populator beans, each given an order value through setOrder, and a
 * derived-styles generator built from a list of populators. Spring resolves the generator's list
 * argument before calling its factory method, so every bean of that type exists before the
 * generator is built. The order values run from 0 to 7, with 0 and 1 each used by two beans.
 */
package com.torneno.common.config;

import com.torneno.embedded.backend.derivedStyles.ButtonNormalFontColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.ButtonPrimaryFontColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.DerivedStylesGenerator;
import com.torneno.embedded.backend.derivedStyles.DerivedStylesGeneratorImpl;
import com.torneno.embedded.backend.derivedStyles.DerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.DocBrowserChevronColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldDisabledBackgroundColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldEnabledBackgroundColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldLabelFontSizeDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldReadOnlyValueFontColorDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldValueFontSizeDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.FieldValueFontWeightDerivedStylesPopulator;
import com.torneno.embedded.backend.derivedStyles.PageBackgroundColorDerivedStylesPopulator;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EmbeddedSailSpringConfiguration {

    @Bean
    public PageBackgroundColorDerivedStylesPopulator pageBackgroundColorDerivedStylesPopulator() {
        PageBackgroundColorDerivedStylesPopulator populator = new PageBackgroundColorDerivedStylesPopulator();
        // Shares order 0 with the field label font size populator, so this value alone does not
        // rank the two against each other.
        populator.setOrder(0);
        return populator;
    }

    @Bean
    public FieldLabelFontSizeDerivedStylesPopulator fieldLabelFontSizeDerivedStylesPopulator() {
        FieldLabelFontSizeDerivedStylesPopulator populator = new FieldLabelFontSizeDerivedStylesPopulator();
        populator.setOrder(0);
        return populator;
    }

    @Bean
    public DocBrowserChevronColorDerivedStylesPopulator docBrowserChevronColorDerivedStylesPopulator() {
        DocBrowserChevronColorDerivedStylesPopulator populator = new DocBrowserChevronColorDerivedStylesPopulator();
        // Shares order 1 with the field value font size populator, the second tie in this class.
        populator.setOrder(1);
        return populator;
    }
    @Bean
    public FieldValueFontSizeDerivedStylesPopulator fieldValueFontSizeDerivedStylesPopulator() {
        FieldValueFontSizeDerivedStylesPopulator populator = new FieldValueFontSizeDerivedStylesPopulator();
        populator.setOrder(1);
        return populator;
    }

    @Bean
    public ButtonNormalFontColorDerivedStylesPopulator buttonNormalFontColorDerivedStylesPopulator() {
        ButtonNormalFontColorDerivedStylesPopulator populator = new ButtonNormalFontColorDerivedStylesPopulator();
        // From here on each populator gets its own order value, rising by one per bean up to 7 for
        // the disabled field background.
        populator.setOrder(2);
        return populator;
    }

    @Bean
    public ButtonPrimaryFontColorDerivedStylesPopulator buttonPrimaryFontColorDerivedStylesPopulator() {
        ButtonPrimaryFontColorDerivedStylesPopulator populator = new ButtonPrimaryFontColorDerivedStylesPopulator();
        populator.setOrder(3);
        return populator;
    }

    @Bean
    public FieldReadOnlyValueFontColorDerivedStylesPopulator fieldReadOnlyValueFontColorDerivedStylesPopulator() {
        FieldReadOnlyValueFontColorDerivedStylesPopulator populator = new FieldReadOnlyValueFontColorDerivedStylesPopulator();
        populator.setOrder(4);
        return populator;
    }

    @Bean
    public FieldValueFontWeightDerivedStylesPopulator fieldValueFontWeightDerivedStylesPopulator() {
        FieldValueFontWeightDerivedStylesPopulator populator = new FieldValueFontWeightDerivedStylesPopulator();
        populator.setOrder(5);
        return populator;
    }

    @Bean
    public FieldEnabledBackgroundColorDerivedStylesPopulator fieldEnabledBackgroundColorDerivedStylesPopulator() {
        FieldEnabledBackgroundColorDerivedStylesPopulator populator = new FieldEnabledBackgroundColorDerivedStylesPopulator();
        populator.setOrder(6);
        return populator;
    }

    @Bean
    public FieldDisabledBackgroundColorDerivedStylesPopulator fieldDisabledBackgroundColorDerivedStylesPopulator() {
        FieldDisabledBackgroundColorDerivedStylesPopulator populator = new FieldDisabledBackgroundColorDerivedStylesPopulator();
        populator.setOrder(7);
        return populator;
    }

    @Bean
    public DerivedStylesGenerator derivedStylesGenerator(List<DerivedStylesPopulator> populators) {
        return new DerivedStylesGeneratorImpl(populators);
    }
}
