package it.galvezo.easysetup.dao.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents a column mapped over an @Entity attribute
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	/**
	 * A column name
	 * @return
	 */
    String name();

}
