package com.norvono.dirigible.module;

/**
 * Baseclass direct to roughly analog access process of hinge.
 *
 * Perform from an outer concealment to the hinge directly, expect:
 * 1.build
 * 2.castback
 * 3.modify
 * 4.remove
 * 5.delete
 * 6.search
 * 7.structure
 * 8.upload
 *
 */
public abstract class HingeModule extends BaseModule {

}
