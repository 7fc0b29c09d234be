package com.melmezo.travel.service.entity;

import java.io.Serializable;

/**
 * Common superclass of the entities. Serializable, so an entity can travel in an Intent.
 */
public class BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}
