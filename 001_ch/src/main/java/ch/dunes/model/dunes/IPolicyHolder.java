/*
 * Declares a model object that exposes its policies as an untyped collection.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;

import java.util.Collection;

public interface IPolicyHolder extends IModelObject {

    Collection getPolicies();
    
}
