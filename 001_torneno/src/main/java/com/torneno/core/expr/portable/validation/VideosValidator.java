/*
 * Walks a videos value and calls the subclass hook with the zero-based index of each non-null
 * video whose source is null. A null value or one that holds null is skipped. If the hook returns,
 * the loop goes on to the next video.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

abstract class VideosValidator
{
  final void validateVideos(Value<Record[]> videos)
  {
    if(videos == null || videos.isNull()) { return; }

    // The stored value holds Variants despite the declared element type.
    Variant[] videosValue = (Variant[]) (Object) videos.getValue();
    for(int i = 0; i < videosValue.length; i++)
    {
      validateVideo(videosValue[i], i);
    }

  }

  private void validateVideo(Variant video, int i) {
    // Null entries are allowed and are not checked.
    if (!video.isNull()) {
      Record vid = (Record) video.getValue();
      Value source = vid.getValue("source");

      if (source.isNull()) {
        failContainsNullVideoSource(i);
      }
    }
  }

  abstract void failContainsNullVideoSource(int i);
}
