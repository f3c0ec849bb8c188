/*
 * Constants DEFAULT, GALLERY and THUMBNAIL hold ordinals 0 to 2; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum ImageSize implements AppianEnum {
    DEFAULT, GALLERY, THUMBNAIL
}
