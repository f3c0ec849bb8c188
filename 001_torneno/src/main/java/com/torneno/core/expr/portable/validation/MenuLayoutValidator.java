/*
 * Validates MenuLayout components. Each contents entry must be a non-null link, rich text display
 * field, menu item or menu divider, and a document download link must also carry a document. The
 * insertDividerAfter indices are then checked against the contents length, turned into positive
 * positions, deduplicated, sorted and written back into the returned record. Every failure throws
 * at once with the header text in the message.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.MenuDividerConstants;
import com.torneno.core.expr.portable.cdt.MenuItemConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class MenuLayoutValidator extends Validator {

  /**
   * Offset used in the divider index arithmetic. With a bias of 1, the valid positions run from 1
   * to one less than the number of contents.
   */
  private static final int INDEX_BIAS = 1;
  private static Set<String> COMPONENT_NAMES;

  @Override
  public Record validate(Record component, AppianScriptContext ctx) {
    return validateContents(contents(component), insertDividerAfter(component), component);
  }

  @Override public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Object[] contents(Record component) {
    return (Object[]) Validators.value(component, "contents").getValue();
  }

  private Integer[] insertDividerAfter(Record component) {
    Value<?> insertDividerAfter = Validators.value(component, "insertDividerAfter");
    // When Validators.value gives null, null is returned and no divider indices are checked.
    return (null != insertDividerAfter) ? (Integer[]) insertDividerAfter.getValue() : null;
  }

  private Record validateContents(Object[] contents, Integer[] insertDividerAfter, Record input) {
    // Without contents, indices are still not allowed: a non-empty insertDividerAfter fails, while
    // a null or empty one passes and the record is returned unchanged.
    if (null != contents) {
      int i = 0;
      for (Object content : contents) {
        validateContent(content, i++, input);
      }
      input = validateInsertAfterDividerIndices(contents.length, insertDividerAfter, input);
    } else {
      complainIfInsertAfterDividerIndicesPresentBecauseContentsAbsent(insertDividerAfter, input);
    }
    return input;
  }

  private void validateContent(Object content, int i, Record input) {
    if (null == content) {
      throw failContentNull(input);
    } else if (content instanceof Variant) {
      validateContent((Variant) content, i, input);
    } else if (content instanceof Value) {
      validateContent((Value<?>) content, i, input);
    } else if (content instanceof Record) {
      validateContent((Record) content, i, input);
    } else {
      throw failInvalidContentType(null, i, input); // presumes a value like true or "zoob"
    }
  }

  private void validateContent(Value<?> content, int i, Record input) {
    validateContent((Record) content.getValue(), i, input);
  }

  /**
   * Links are accepted as content, and only document download links are checked further. Any other
   * record must be rich text, a menu item or a divider. Error indexes are zero-based.
   */
  private void validateContent(Record content, int i, Record input) {
    if (isNull(content)) {
      throw failContentNull(input);
    } else if (Validators.isLinkKind(content)) {
      maybeValidateDocumentDownloadLink(content, i, input);
    } else if (!(isRichText(content) || Validators.isTypeOf(content, MenuItemConstants.QNAME) || Validators.isTypeOf(content, MenuDividerConstants.QNAME))) {
      throw failInvalidContentType(content, i, input);
    }
  }
  
  private boolean isRichText(Record content) {
    return Validators.isRichTextDisplayField(content);
  }

  private void maybeValidateDocumentDownloadLink(Record linkRecord, int i, Record input) {
    if (Validators.isDocumentDownloadLink(linkRecord)) {
      Value<?> document = Validators.value(linkRecord, "document");
      if (isNull(document)) {
        throw failDocumentDownloadLinkDocumentNull(i, input);
      }
    }
  }

  /**
   * The exception built by Validators.fail is thrown here. The declared return type only lets
   * callers write throw at the call site.
   */
  private ExpressionRuntimeException failContentNull(Record input) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_MENULAYOUT_LINKS_INCLUDES_NULL, headerText(input));
  }

  private <T extends HasType & Nullable> ExpressionRuntimeException failInvalidContentType(T value, int i, Record input) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_MENULAYOUT_INVALID_LINK_TYPE, headerText(input), Validators.linkKindNamesAndRichTextDisplayField(), Validators.typeName(value), i);
  }

  private ExpressionRuntimeException failDocumentDownloadLinkDocumentNull(int i, Record input) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_MENULAYOUT_DOCUMENT_DOWNLOAD_LINK_DOCUMENT_NULL, headerText(input), i);
  }

  private void complainIfInsertAfterDividerIndicesPresentBecauseContentsAbsent(Integer[] insertDividerAfter, Record input) {
    if ((null != insertDividerAfter) && (insertDividerAfter.length > 0)) {
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_MENULAYOUT_INSERT_DIVIDER_AFTER_INDICES_WITHOUT_CONTENTS, headerText(input));
    }
  }

  private Record validateInsertAfterDividerIndices(int count, Integer[] insertDividerAfter, Record input) {
    if (null != insertDividerAfter) {
      Set<Integer> indices = new TreeSet<>();
      for (int index : insertDividerAfter) {
        int positiveIndex = index;
        // Zero and positive indices are used as given. Example with four contents: -1 becomes 3
        // and is kept, -4 becomes 0 and fails, and anything below -4 also fails.
        if (0 != index && index < 0) {
          // negative indices count back from the end of the contents
          positiveIndex = count + index - INDEX_BIAS + INDEX_BIAS;
        }
        // The accepted range is 1 to count - 1, so with four contents 1, 2 and 3 pass while 0 and
        // 4 fail. The error reports the index as the caller wrote it.
        if ((positiveIndex < INDEX_BIAS) || (positiveIndex >= count - INDEX_BIAS + INDEX_BIAS)) {
          throw failInvalidInsertAfterDividerIndex(index, input);
        }
        // The TreeSet drops duplicates and keeps ascending order, so [3, -1, 1] with four contents
        // is written back as [1, 3].
        indices.add(positiveIndex);
      }
      input = Validators.setValue(input, "insertDividerAfter", Type.LIST_OF_INTEGER.valueOf(toArray(indices)));
    }
    return input;
  }

  private Integer[] toArray(Set<Integer> indices) {
    return indices.toArray(new Integer[indices.size()]);
  }

  private ExpressionRuntimeException failInvalidInsertAfterDividerIndex(int insertDividerAfterElement, Record input) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_MENULAYOUT_INVALID_INSERT_DIVIDER_AFTER_INDEX, headerText(input), insertDividerAfterElement);
  }

  private static String headerText(Record input) {
    return (String) Validators.value(input, "headerText").getValue();
  }

  @Override
  protected boolean isNull(Nullable element) {
    return (null == element) || element.isNull();
  }

  @Override
  public String toString() {
    return "MenuLayout";
  }
  static {
    COMPONENT_NAMES = Collections.singleton("MenuLayout");
  }
}
