/*
 * Plain data holder with two public fields, name and className, both null until assigned.
 */
package com.lanvadex.breeze.monitoring.model;

public class Validator
{
    public String name;
    public String className;
}
