/*
 * Holds no state; its only constructor just calls the superclass constructor.
 */
package org.soldatec.crud.entity;

public class EntityMetadata {

    public EntityMetadata(){
        super();
    }
}
