/*
 * Describes a KPT field by name, type, format and byte size. Runtime retention lets code read
 * these values by reflection.
 */
package it.galvezo.easysetup.service.kpt.annotation;

import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Field definition annotation for KPT Service
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDef {
    String name();
    FieldType fieldType();
    FieldFormat fieldFormat();
    int size();
}
