package com.torneno.sail;

public class UiStateSerializerFactoryImpl implements UiStateSerializerFactory {
}
