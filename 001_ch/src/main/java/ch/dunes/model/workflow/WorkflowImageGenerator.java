/*
 * Renders a workflow's diagram image to a stream by loading a diagram helper class reflectively
 * and invoking its static drawing method, so this package needs that class only at runtime.
 */
package ch.dunes.model.workflow;

import java.io.OutputStream;
import java.lang.reflect.Method;

public class WorkflowImageGenerator {

    private static final String DIAGRAM_GENERATOR_CLASS = "ch.dunes.gui.workflow.editor.schemadesigner.WorkflowDiagramHelper";
    private static final String DIAGRAM_GENERATOR_METHOD = "drawWorkflowDiagramImage";

    public static void generateImage(Workflow workflow, OutputStream output) throws Exception {
        try {
            Class clazz = Class.forName(DIAGRAM_GENERATOR_CLASS);
            Method method = clazz.getMethod(DIAGRAM_GENERATOR_METHOD, new Class[] {Workflow.class, OutputStream.class});
            // A null target requires the method to be static; its exceptions arrive wrapped by
            // reflection.
            method.invoke(null, new Object[] {workflow, output});
        } catch (ClassNotFoundException e) {
            // Only a missing class becomes a RuntimeException here.
            throw new RuntimeException("Workflow image generation library not available !", e);
        }
    }

    public static void generateImage(WorkflowToken workflowToken, OutputStream output) throws Exception {
        Workflow workflow = workflowToken.getCurrentWorkflow();
        // A token without a current workflow writes nothing and raises no error.
        if (workflow != null) {
            generateImage(workflow, output);
        }
    }
}
