/*
 * Builds a workflow holding every item kind the test covers, writes it to XML and reads it back.
 * It checks that rewriting gives the same document, and that items, bindings, conditions,
 * parameters, attributes, notes and the nested presentation keep their values and order. Two
 * smaller tests follow. One checks the script text that a path condition produces for two
 * comparator indexes. The other checks that a user-interaction content answers from the XML set
 * most recently, even after it has been read once.
 */
package ch.dunes.model.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeQualifierValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * A workflow written by XmlWorkflowContentWriter.writeAsXml and read by
 * XmlWorkflowContentReader.readFromXml, as the package import and export do.
 */
public class XmlWorkflowContentTest {

	/**
	 * Wraps the elements in the Vector type that the binding setters take.
	 */
	private static Vector<BindingElement> bind(BindingElement... elements) {
		return new Vector<BindingElement>(Arrays.asList(elements));
	}

	/**
	 * Every condition built here has type "string" unless the caller changes it afterwards. The
	 * comparator is passed as an index string, such as "0".
	 */
	private static ConditionElement condition(String variable, String comparator, String comparison, String label) {
		ConditionElement c = new ConditionElement();
		c.setVariable(variable);
		c.setType("string");
		c.setComparator(comparator);
		c.setComparison(comparison);
		c.setConditionLabel(label);
		return c;
	}

	/**
	 * The items are connected by name. The task goes to decision, and on error to failed. Decision
	 * goes to switch or input. The switch has a case labelled loop and a default of end. Loop goes
	 * to link, and link and input go to end. The custom condition is built with the outs loop and
	 * end.
	 */
	private static Workflow buildWorkflow() {
		Workflow wf = new Workflow(null, "wf-1");
		wf.initWorkflowContent();
		wf.setName("My flow");
		wf.setObjectName("Workflow:name=myflow");
		wf.setDescription("what it does");
		wf.setVersion("1.2.3");
		wf.setRootItemName("task");
		wf.setDefaultErrorHandlerItemName("failed");
		wf.setDefaultErrorHandlerExceptionBindingName("err");
		wf.setStartLocation(10, 20);
		// The error handler's start (30, 40) is checked later as an error start y of 40.0.
		wf.setErrorHandlerStartLocation(30, 40);
		wf.setParameters(new Vector<ScriptModuleParameter>(Arrays.asList(
				new ScriptModuleParameter(0, "name", "string", "who"), new ScriptModuleParameter(1, "list", "Array/number"))));
		wf.setOutParameters(new Vector<ScriptModuleParameter>(Arrays.asList(new ScriptModuleParameter(0, "result", "number"))));
		Attribute count = new Attribute("count", "number", "3.0");
		count.setReadOnly(true);
		count.setDescription("a counter");
		// The second value holds a non-ASCII character and "]]>", which would end a CDATA section
		// if written unescaped inside one.
		wf.setAttributes(new Vector<Attribute>(Arrays.asList(count, new Attribute("err", "string", "caf\u00e9 ]]>"))));
		WorkflowNote note = new WorkflowNote();
		note.setGraphWidth(100);
		note.setText("a note");
		wf.getWorkflowNotes().add(note);

		WorkflowItemTask task = new WorkflowItemTask();
		task.setName("task");
		task.setOutName("decision");
		task.setCatchName("failed");
		task.setExceptionBindingName("err");
		task.setDisplayName("Task");
		task.setScriptContent("result = name + '\u00e9';\n");
		task.setInBinding(bind(new BindingElement("name", "name", "string")));
		task.setOutBinding(bind(new BindingElement("result", "result", "number")));
		task.setLocation(100, 50);
		WorkflowItemGenericCondition decision = new WorkflowItemGenericCondition();
		decision.setName("decision");
		decision.setOutName("switch");
		decision.setAltOutName("input");
		decision.setComparator(WorkflowItemGenericCondition.CMP_OR);
		// The comparison "a<b" carries a markup character that must be escaped in the XML.
		decision.addCondition(condition("name", "0", "a<b", null));
		WorkflowItemCustomCondition custom = new WorkflowItemCustomCondition();
		custom.setName("custom");
		custom.setOutName("loop");
		custom.setAltOutName("end");
		custom.setScriptContent("return count > 1;");
		WorkflowItemSwitch sw = new WorkflowItemSwitch();
		sw.setName("switch");
		sw.addCondition(condition("name", "0", "x", "loop"));
		sw.addDefaultCase();
		sw.connectDefaultOutItem("end");
		WorkflowItemForeach loop = new WorkflowItemForeach();
		loop.setName("loop");
		loop.setOutName("link");
		// The iteration element is a reference to the workflow id "sub-wf", which is read back
		// through getReferencedId.
		loop.setIterationElement((ReferenceElement) ReferenceElement.createReference("Workflow", "sub-wf"));
		loop.setLoopInnerCatchBlock("System.log('caught');");
		// The fourth argument marks this binding as the iterator over the "list" array, which the
		// read-back checks with isIterator.
		loop.setInBinding(bind(new BindingElement("name", "list", "Array/number", true)));
		WorkflowItemLink link = new WorkflowItemLink();
		link.setName("link");
		link.setOutName("end");
		link.setLinkedWorkflowId("linked-wf");
		WorkflowItemInput input = new WorkflowItemInput();
		input.setName("input");
		input.setOutName("end");
		input.setOutBinding(bind(new BindingElement("name", "name", "string")));
		ParameterPresentation inputPresentation = new ParameterPresentation();
		PresentationParameter answer = new PresentationParameter();
		answer.setParameterName("name");
		inputPresentation.addElement(answer);
		input.setPresentation(inputPresentation);
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName("end");
		WorkflowItemEnd failed = new WorkflowItemEnd();
		failed.setName("failed");
		failed.setEndMode(WorkflowItemEnd.END_MODE_EXCEPTION);
		failed.setExceptionBindingName("err");
		// The items are added in this order, and the read-back checks address them by indexes 0 to
		// 8.
		wf.getWorkflowItems().addAll(Arrays.asList(task, decision, custom, sw, loop, link, input, end, failed));

		ParameterPresentation presentation = new ParameterPresentation();
		presentation.setDescription("fill in");
		PresentationStep step = new PresentationStep();
		step.setTitle("Step 1");
		PresentationGroup group = new PresentationGroup();
		group.setTitle("Group");
		PresentationParameter name = new PresentationParameter();
		name.setParameterName("name");
		name.setDescription("the name");
		// The qualifier value is created from the qualifier name, type and content; the read-back
		// expects the content "true".
		name.addTypeQualifierValue(TypeQualifierValue.createStaticTypeQualifierValue("mandatory", "boolean", "true"));
		group.addElement(name);
		step.addElement(group);
		// The nesting is presentation, then step, then group, then parameter; findParent on the
		// read parameter must return the group.
		presentation.addElement(step);
		wf.setPresentation(presentation);
		return wf;
	}

	@Test
	public void workflowReadsBackWithTheSameStructure() {
		String xml = new XmlWorkflowContentWriter().writeAsXml(buildWorkflow());
		Workflow read = (Workflow) new XmlWorkflowContentReader().readFromXml(xml);

		// everything written is read: writing the read workflow gives the same document
		assertEquals(xml, new XmlWorkflowContentWriter().writeAsXml(read));

		assertEquals("wf-1", read.getId());
		assertEquals("My flow", read.getName());
		assertEquals("1.2.3", read.getVersion());
		assertEquals("failed", read.getDefaultErrorHandlerItemName());
		// 40.0 is the y of setErrorHandlerStartLocation(30, 40).
		assertEquals(40.0, read.getErrorStartY(), 0);
		List<ScriptModuleParameter> inputs = new ArrayList<ScriptModuleParameter>(read.getParameters());
		assertEquals("list", inputs.get(1).getName());
		// Parameter positions are kept, here 1 for the second input.
		assertEquals(1, inputs.get(1).getPosition());
		assertEquals("result", read.getOutParameters().iterator().next().getName());
		List<Attribute> attributes = new ArrayList<Attribute>(read.getAttributes());
		assertTrue(attributes.get(0).isReadOnly());
		assertEquals("caf\u00e9 ]]>", attributes.get(1).getStringValue());
		assertEquals("a note", read.getWorkflowNotes().get(0).getText());

		List<WorkflowItem> items = read.getWorkflowItems();
		// There are nine items, one for each item added in buildWorkflow, in the same order.
		assertEquals(9, items.size());
		WorkflowItemTask task = (WorkflowItemTask) items.get(0);
		assertEquals("result = name + '\u00e9';\n", task.getScriptContent());
		assertEquals("failed", task.getCatchName());
		assertEquals("result", task.getOutBinding().iterator().next().getExportName());
		WorkflowItemGenericCondition decision = (WorkflowItemGenericCondition) items.get(1);
		assertEquals("input", decision.getAltOutName());
		assertEquals("a<b", decision.getConditions().iterator().next().getComparison());
		assertEquals("return count > 1;", ((WorkflowItemCustomCondition) items.get(2)).getScriptContent());
		WorkflowItemSwitch sw = (WorkflowItemSwitch) items.get(3);
		assertEquals("loop", sw.getConditions().get(0).getConditionLabel());
		assertEquals("end", sw.getDefaultOutItemName());
		WorkflowItemForeach loop = (WorkflowItemForeach) items.get(4);
		assertEquals("sub-wf", loop.getIterationElement().getReferencedId());
		assertEquals("System.log('caught');", loop.getLoopInnerCatchBlock());
		BindingElement iterated = loop.getInBinding().iterator().next();
		// The iterator flag set with the fourth constructor argument survives the round trip.
		assertTrue(iterated.isIterator());
		assertEquals("list", iterated.getExportName());
		assertEquals("linked-wf", ((WorkflowItemLink) items.get(5)).getLinkedWorkflowId());
		assertEquals("name", ((PresentationParameter) ((WorkflowItemInput) items.get(6)).getPresentation().getElements().get(0))
				.getParameterName());
		WorkflowItemEnd failed = (WorkflowItemEnd) items.get(8);
		assertEquals(WorkflowItemEnd.END_MODE_EXCEPTION, failed.getEndMode());
		assertEquals("err", failed.getExceptionBindingName());
		// The end item was built without a catch name and must read back as null.
		assertNull(items.get(7).getCatchName());

		PresentationStep step = (PresentationStep) read.getPresentation().getElements().get(0);
		PresentationParameter name = read.getPresentation().getPresentationParameterNamed("name");
		// findParent must return the very group object held by the step.
		assertSame(step.getElements().get(0), read.getPresentation().findParent(name));
		assertEquals("the name", name.getDescription());
		assertEquals("true", name.getTypeQualifierValues().get(0).getContentValue());
	}

	@Test
	public void pathConditionsUseTheStringLabelsIndexes() {
		// For type "path", comparator "3" yields a plain null test and "2" a regular-expression
		// match against the comparison, as the expected script strings show.
		ConditionElement defined = condition("p", "3", null, "is defined");
		defined.setType("path");
		assertEquals("(p != null)", defined.getScriptComparison());
		// The comparison text is quoted inside the match call, so "^/a" becomes p.match( "^/a" ).
		ConditionElement match = condition("p", "2", "^/a", "match");
		match.setType("path");
		assertEquals("(p.match( \"^/a\" ) != null)", match.getScriptComparison());
	}

	/** the content of a user interaction reads the XML set last, also after it was read once */
	@Test
	public void inputContentReadsTheXmlSetLast() {
		WorkflowInputContent written = new WorkflowInputContent("input");
		WorkflowInputContent read = new WorkflowInputContent("input");
		// The first pass stores "a" and the second "b". The read content must answer "b" the
		// second time, so it cannot keep what it parsed from the first XML.
		for (String name : new String[] { "a", "b" }) {
			written.setAttributes(new ArrayList<WorkflowTokenAttribute>(Arrays.asList(new WorkflowTokenAttribute(name, "string"))));
			written.storeXml();
			// storeXml is called before getXmlContent, so the XML handed over reflects the
			// attributes just set.
			read.setXmlContent(written.getXmlContent());
			assertEquals(name, read.getAttributes().iterator().next().getName());
		}
	}
}
