package com.torneno.sail;

public interface UiService {
}
