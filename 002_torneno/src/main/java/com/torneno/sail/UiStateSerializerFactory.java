package com.torneno.sail;

public interface UiStateSerializerFactory {
}
