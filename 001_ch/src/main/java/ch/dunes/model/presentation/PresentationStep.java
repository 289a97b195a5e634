/*
 * A presentation group that reports the fixed type "__presentationStep". It clones into a new step
 * with its description, title and qualifier values, and with the result of
 * CollectionCopyHelper.deepCopy on its elements.
 */
package ch.dunes.model.presentation;

import ch.dunes.util.CollectionCopyHelper;

public class PresentationStep extends PresentationGroup {

    @Override
    public Object clone() {
        PresentationStep clone = new PresentationStep();
        clone.setDescription(getDescription());
        clone.setElements(CollectionCopyHelper.deepCopy(getElements()));
        clone.setTitle(getTitle());
        clone.setTypeQualifierValues(getTypeQualifierValues());
        return clone;
    }

    @Override
    public String getPresentationType() {
        return "__presentationStep";
    }

}
