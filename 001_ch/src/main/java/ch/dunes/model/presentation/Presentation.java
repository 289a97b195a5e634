package ch.dunes.model.presentation;

/**
 * Root of a presentation tree: a group whose qualifiers apply to the whole form.
 */
public class Presentation extends PresentationGroup {

	@Override
	public String getPresentationType() {
		return "__presentationRoot";
	}
}
