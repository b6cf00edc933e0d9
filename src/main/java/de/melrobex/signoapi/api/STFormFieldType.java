/*
 * Lists the kinds of form field a field description can have.
 */
package de.melrobex.signoapi.api;

public enum STFormFieldType
{
    TEXT,

    BUTTON,

    CHOICE,

    SIGNATURE
}
