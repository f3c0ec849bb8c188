/*
 * Checks a VideoField record. It first normalizes the label position through the
 * HasLabelPositionValidator it is given, then passes the videos to a VideosValidator whose failure
 * hook throws with the video's one-based position and the field's label.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class VideoFieldValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("VideoField");
  private final HasLabelPositionValidator hasLabelPosition;

  public VideoFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record input, AppianScriptContext context)
  {
    // The label is read before validateLabelPosition, from the input record, and is used in video
    // errors.
    String label = (String) input.get("label");
    input = validateLabelPosition(input);

    Value<Record[]> videos = input.getValue("videos");
    validateVideos(videos, label);

    return input;
  }

  @Override
  public Set<String> getComponentNames()
  {
    return COMPONENT_NAMES;
  }

  private void validateVideos(Value<Record[]> videos, final String label)
  {
    new VideosValidator() {
      @Override
      void failContainsNullVideoSource(int i)
      {
        // Converts the zero-based index to one-based, so the first video is reported as 1.
        throw Validators.fail(ErrorCode.SAIL_VALIDATION_VIDEO_NULL_SOURCE, (i + 1), label);
      }
    }.validateVideos(videos);
  }

  private Record validateLabelPosition(Record videoField) {
    return hasLabelPosition.validate(videoField, LabelPositions.VIDEO_FIELD);
  }
}
