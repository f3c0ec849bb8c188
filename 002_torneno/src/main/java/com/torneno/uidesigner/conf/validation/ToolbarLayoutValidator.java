package com.torneno.uidesigner.conf.validation;

public class ToolbarLayoutValidator {
}
