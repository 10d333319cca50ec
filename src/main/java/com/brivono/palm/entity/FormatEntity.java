/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.brivono.palm.entity;

public class FormatEntity {
}
