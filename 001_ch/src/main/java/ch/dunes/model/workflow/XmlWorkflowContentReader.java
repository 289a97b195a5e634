/*
 * Builds a Workflow model from workflow-content XML by reacting to start-element, text and
 * end-element callbacks. processStartElement creates the object for an element and keeps it in one
 * of the "current" fields, characters appends text to one shared buffer, and processEndElement
 * attaches the finished object to the enclosing object or to reader-wide lists, then clears the
 * field. While a presentation element is open, element and text callbacks are also passed to a
 * nested XmlPresentationReader until that element closes. After a parse, fillWorkflowModel copies
 * the collected items, notes, parameters, attributes and settings into a Workflow, so every load
 * path parses first and fills second.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.XmlPresentationReader;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowContentReader extends BasicXmlReader
	implements XmlModelReader
	{
	protected static final Logger m_log = LoggerFactory.getLogger(XmlWorkflowContentReader.class);

	/**
	 * Item whose workflow-item element is open, or null between items; many end handlers use its
	 * null-ness and runtime type to decide where child data goes.
	 */
	private WorkflowItem m_currentItem;
	private ScriptModuleParameter m_currentParameter;
	private Attribute m_currentAttribute;
	private String m_workflowName;
	private String m_workflowDescription;
	private String m_workflowObjectName;
	private String m_rootItemName;
	private String m_errorHandlerItemName;
	private String m_errorHandlerExceptionBindingName;
	private String m_referencesType;
	private double	m_workflowStartX;
	private double	m_workflowStartY;
	private double	m_workflowErrorHandlerStartX;
	private double	m_workflowErrorHandlerStartY;

	/**
	 * Bindings gathered between an in-binding or out-binding start and its end, where the whole
	 * vector is handed to the sub-element or item.
	 */
	private Vector m_currentBindingVector;
	private BindingElement m_currentBindingElement;
    private ConditionElement m_currentConditionElement;
    private ReferenceElement m_currentReferenceElement;
    private WorkflowNote m_currentWorkflowNote;

	/**
	 * Text collector shared by script, display-name, description, ref-types, condition and value;
	 * each of those start elements replaces it, so any text gathered so far is discarded.
	 */
	private StringBuffer m_readingBuffer;
    /**
     * Non-null between an input or output start and its end, or after an old-style param made
     * m_oldParameter the target.
     */
    private Vector currentParameterVector;
    private Vector currentSubElementsVector;

    private WorkflowItemSubElement currentSubElement;

    private final Vector m_workflowItems = new Vector();
    private final Vector m_workflowNotes = new Vector();

	/**
	 * Only set when a param appears outside any input or output section; fillWorkflowModel then
	 * prefers it over m_inParameters.
	 */
	private Vector m_oldParameter;
	/**
	 * Replaced by the vector gathered for the input element when that element ends.
	 */
	private Vector m_inParameters = new Vector();
	private Vector m_outParameters = new Vector();
	private final Vector m_attributes = new Vector();

	private String m_workflowId;
	private String m_workflowVersion;

	private XmlPresentationReader m_presentationReader;
	private Presentation m_workflowPresentation;

	/**
	 * Set by script (encoded="true") and value (encoded="y"), then read at the matching end
	 * element to decide whether to decode the buffered text.
	 */
	private boolean m_bufferEncoded;
	private String m_allowedOperations;
	private String m_restartMode;
	private String m_resumeFromFailedMode;

	private String m_iconId;
	/**
	 * True only between error-handler start and end, so that a position read there sets the
	 * error-handler start location rather than the workflow start.
	 */
	private boolean m_isErrorHandler = false;

	/**
	 * True while an iteration-catch-block is open; lets an empty script inside a foreach still
	 * record an empty catch block.
	 */
	private boolean addCatchBlock;
	
	/**
	 * Dispatches on the element name to create or configure the object the element describes; text
	 * content and linking to the parent are left to characters and processEndElement.
	 */
	protected void processStartElement( String elm, Attributes att )
		throws SAXException
		{
		// Any exception below, including the SAXException for an unknown item type, is caught at
		// the end and only logged, so one bad element does not stop the parse and no item is
		// created for it.
		try
			{
			if( elm.equals( "workflow" ) )
				{
				//Root WF Node
				String name = att.getValue("name");
				// Name of the item the workflow starts from; copied to the Workflow as the root
				// item name.
				m_rootItemName = att.getValue("root-name");
				m_workflowName = name;
				m_workflowId = att.getValue("id");
				m_workflowVersion = att.getValue("version");
				m_allowedOperations = att.getValue("allowed-operations");
				m_restartMode = att.getValue("restartMode");
				m_resumeFromFailedMode = att.getValue("resumeFromFailedMode");
				m_iconId = att.getValue("icon-id");
				m_workflowObjectName = att.getValue( "object-name" );
				}
			else if( elm.equals( "workflow-item" ) )
				{
				String type = att.getValue("type");
				String name = att.getValue( "name" );
				String outName = att.getValue( "out-name" );
				String catchName = att.getValue( "catch-name" );
				String title = att.getValue("display-name");
                String scriptModuleName = att.getValue( "script-module" );
                String launchedWorkflowId = att.getValue( "launched-workflow-id" );
                String interaction = att.getValue( "interaction" );
                String contentMode = att.getValue( "content-mode" );
                String color = att.getValue("color");
                String prototypeId = att.getValue("prototype-id");
                String businessStatus = att.getValue("business-status");
                String exceptionBindingName = att.getValue("throw-bind-name");

				// A missing type attribute makes this call throw, which the outer catch logs,
				// leaving m_currentItem null for this element.
				if( type.equals("task") )
					{
					m_currentItem = new WorkflowItemTask();
                    ((WorkflowItemTask) m_currentItem).setInteraction(interaction);
                    ((WorkflowItemTask) m_currentItem).setScriptModuleName(scriptModuleName);
                    ((WorkflowItemTask) m_currentItem).setLaunchedWorkflowId(launchedWorkflowId);
					}
				
				else if( type.equals("condition") )
				    {
				    String altOutName = att.getValue( "alt-out-name" );
                    String comparator = att.getValue( "comparator" );
                    // A missing or non-numeric comparator leaves the comparator at 0 instead of
                    // failing the item.
                    int intComparator = 0;
                    if(comparator != null) {
                    	try {
                    	intComparator = Integer.parseInt(comparator);
                    	} catch (Exception e) {
                    		IgnoredException.ignore(e);
                    	}
                    }

                    m_currentItem = new WorkflowItemGenericCondition();
                    ((WorkflowItemGenericCondition) m_currentItem).setComparator(intComparator);
                    ((WorkflowItemGenericCondition) m_currentItem).setAltOutName(altOutName);
				    }
				else if( type.equals("custom-condition") )
                    {
                    String altOutName = att.getValue( "alt-out-name" );
                    m_currentItem = new WorkflowItemCustomCondition();
                    ((WorkflowItemCustomCondition) m_currentItem).setAltOutName(altOutName);
                    }
                else if( type.equals("decision-activity") )
                    {
                    m_currentItem = new WorkflowItemDecisionActivity();
                    String altOutName = att.getValue( "alt-out-name" );
                    ((WorkflowItemDecisionActivity) m_currentItem).setAltOutName(altOutName);
                    }
				else if( type.equals("link") )
				    {
                    String linkedWorkflowId = att.getValue( "linked-workflow-id" );
                    m_currentItem = new WorkflowItemLink();
                    ((WorkflowItemLink) m_currentItem).setLinkedWorkflowId(linkedWorkflowId);
				    }

				else if( type.equals("multiple") )
				    {
                    m_currentItem = new WorkflowItemSubElements();
				    }
				else if( type.equals("input") )
				    {
                    m_currentItem = new WorkflowItemInput();
				    }
				else if( type.equals("end") )
				    {
                    m_currentItem = new WorkflowItemEnd();
                    String endMode = att.getValue( "end-mode" );
                    
                    String name2 = att.getValue( "end-exception-name" );
                    
                    // Without an end-mode attribute the end mode is 0; a non-numeric value throws
                    // and is logged by the outer catch.
                    int endModeNumber = 0;
                    if( endMode != null )
                    	{
                    	endModeNumber = Integer.parseInt(endMode);
                    	}
                    ((WorkflowItemEnd) m_currentItem).setEndMode( endModeNumber );
				    }
				
				
				else if( type.equals("waiting-timer") )
					{
					m_currentItem = new WorkflowItemWaitingTimer();
					} 
				else if( type.equals("waiting-event") ) 
					{
					m_currentItem = new WorkflowItemWaitingEvent();
					}
				else if( type.equals("foreach") )
					{
					m_currentItem = new WorkflowItemForeach();
					}

				else if( type.equals("switch") )
					{
					m_currentItem = new WorkflowItemSwitch();
					}
				else 
                    {
                    throw new SAXException( "Unknown workflow item type : " + type );    
                    }
				// These attributes are common to every item type, so they are applied after the
				// type-specific branch has created the right subclass.
				m_currentItem.setName(name);
                m_currentItem.setCatchName(catchName);
                m_currentItem.setOutName(outName);
                m_currentItem.setDisplayName(title);
                m_currentItem.setContentMode(contentMode);
                m_currentItem.setItemColor(color);
                m_currentItem.setPrototypeId(prototypeId);
                m_currentItem.setBusinessStatusChange(businessStatus);
                m_currentItem.setExceptionBindingName(exceptionBindingName);
				}
			else if( elm.equals( "workflow-note" ) )
				{
				m_currentWorkflowNote = new WorkflowNote();
				String sx = att.getValue( "x" );
				String sy = att.getValue( "y" );
				String sw = att.getValue( "w" );
				String sh = att.getValue( "h" );
				String color = att.getValue( "color" );
				double x = 0;
				double y = 0;
				double w = 0;
				double h = 0;
				// Each coordinate falls back to 0 on its own when missing or malformed, since
				// parsing null or bad text throws a RuntimeException; x="12.5" with no y gives the
				// point (12.5, 0).
				try
					{
					x = Double.parseDouble( sx );
					}
				catch( RuntimeException e )
					{
					x = 0;
					}

				try
					{
					y = Double.parseDouble( sy );
					}
				catch( RuntimeException e )
					{
					y = 0;
					}

				try
					{
					w = Double.parseDouble( sw );
					}
				catch( RuntimeException e )
					{
					w = 0;
					}

				try
					{
					h = Double.parseDouble( sh );
					}
				catch( RuntimeException e )
					{
					h = 0;
					}

				m_currentWorkflowNote.setGraphX( x );
				m_currentWorkflowNote.setGraphY( y );
				m_currentWorkflowNote.setGraphWidth( w );
				m_currentWorkflowNote.setGraphHeight( h );
				m_currentWorkflowNote.setItemColor(color);

				}
            else if( elm.equals( "iteration-catch-block" ) )
				{
            	// Cleared at the matching end element; only read when a script inside a foreach
            	// turns out to be empty.
            	addCatchBlock = true;
                    }
            else if( elm.equals( "script" ) )
				{
				String encoded = att.getValue("encoded");
				// Only "true", in any letter case, marks the script text as encoded; the value
				// element uses "y" instead.
				if( encoded!=null && encoded.equalsIgnoreCase("true") )
					m_bufferEncoded = true;
				else
					m_bufferEncoded = false;
				m_readingBuffer = new StringBuffer();
				}
			else if( elm.equals("display-name") )
				{
				m_readingBuffer = new StringBuffer();
				}
			else if( elm.equals( "in-binding" ) )
				{
				m_currentBindingVector = new Vector();
				}
			else if( elm.equals( "out-binding" ) )
				{
				m_currentBindingVector = new Vector();
				}
            else if( elm.equals( "input" ) )
                {
                currentParameterVector = new Vector();
                }
            else if( elm.equals( "output" ) )
                {
                currentParameterVector = new Vector();
                }
			else if( elm.equals( "bind" ) )
				{
				String type = att.getValue("type");
				String name = att.getValue("name");
                String exportName = att.getValue("export-name");
                String explicitlyNotBound = att.getValue( "explicitly-not-bound" );
			    
                // an export name starting with '*' marks an iterator binding
                boolean bindingIsIterator = exportName != null && exportName.startsWith("*");
                if(bindingIsIterator) {
                    // For example export-name "*items" yields export name "items" with the
                    // iterator flag set.
                    exportName = exportName.substring(1);
                }
				m_currentBindingElement = new BindingElement( name, exportName, type, bindingIsIterator );
                
                if(explicitlyNotBound != null) {
                    // The Boolean string constructor gives true only for "true" ignoring case, so
                    // any other present value marks the binding as not explicitly unbound.
                    m_currentBindingElement.setExplicitlyNotBound(new Boolean(explicitlyNotBound));
                }
				}
			else if( elm.equals("description") )
				m_readingBuffer = new StringBuffer();
			else if( elm.equals("error-handler") )
				{
				m_errorHandlerItemName = att.getValue("name");
				m_errorHandlerExceptionBindingName = att.getValue("throw-bind-name");
				// Flag stays set until the error-handler end element, steering any position read
				// meanwhile.
				m_isErrorHandler = true;
				}
			else if( elm.equals("ref-types") )
				m_readingBuffer = new StringBuffer();
			else if( elm.equals("condition") ) 
				{
				String type = att.getValue("type");
			    String name = att.getValue("name");
				String cmp = att.getValue("comparator");
				String label = att.getValue("label");
				// Attributes describe the operand; the comparison text itself is collected in the
				// buffer and set when the condition element ends.
				m_currentConditionElement = new ConditionElement();
				m_currentConditionElement.setVariable(name);
				m_currentConditionElement.setType(type);
				m_currentConditionElement.setComparator(cmp);
				m_currentConditionElement.setConditionLabel(label);
				m_readingBuffer = new StringBuffer();
				}
			else if( elm.equals("reference" ) )
				{
				String type = att.getValue("type");
			    String id = att.getValue("id");
			    // Kept until the reference end element, where it is attached to a foreach or
			    // decision-activity item.
			    m_currentReferenceElement = ReferenceElement.createReference(type, id);
				}
			else if( elm.equals( "position" ) )
				{
				String sx = att.getValue( "x" );
				String sy = att.getValue( "y" );
				double x = 0;
				double y = 0;

				try
					{
					x = Double.parseDouble( sx );
					}
				catch( RuntimeException e )
					{
					x = 0;
					}

				try
					{
					y = Double.parseDouble( sy );
					}
				catch( RuntimeException e )
					{
					y = 0;
					}
				// Inside an item the position belongs to that item; outside any item it is the
				// workflow start, or the error-handler start while an error-handler element is
				// open.
				if ( m_currentItem != null )
				    {
				    m_currentItem.setLocation( x, y );
				    }
				else 
				    {
				    if ( m_isErrorHandler )
				        {
				        m_workflowErrorHandlerStartX = x;
				        m_workflowErrorHandlerStartY = y;
				        }
				    else 
				        {
				        m_workflowStartX = x;
				        m_workflowStartY = y;
				        }
				    }
				}
			else if( elm.equals("param") ) 
				{
				String type = att.getValue("type");
			    String name = att.getValue("name");
			    // Makes sure a target list exists, so a param outside input/output still has
			    // somewhere to go.
			    initOldStylePArameterListParameterList();
			    Collection parameterCollection = currentParameterVector;
			    // The index is the list size before this param is added at its end element, so
			    // params are numbered 0, 1, 2 in document order.
			    m_currentParameter = new ScriptModuleParameter(parameterCollection.size(), name, type);
				}

			else if( elm.equals("attrib") )
				{
				String type = att.getValue("type");
			    String name = att.getValue("name");
			    String readOnlyString = att.getValue("read-only");
			    String confId = att.getValue("conf-id");
			    String confKey = att.getValue("conf-key");

			    m_currentAttribute = new Attribute(name, type);
			    // conf-key is passed along even when absent; only conf-id decides whether a
			    // configuration reference is set.
			    if( confId != null )
			        {
			        m_currentAttribute.setConfigurationReferenceId(confId, confKey);
			        }
			    if( readOnlyString != null )
			        {
			        try 
			            {
			            m_currentAttribute.setReadOnly(Boolean.parseBoolean(readOnlyString));
			            }
			        catch( Exception ex )
			            {
			            m_currentAttribute.setReadOnly(false);
			            }
			        }
				}
            else if( elm.equals( "value" ) )
                {
				String encoded = att.getValue("encoded");
				// Values use "y", in any letter case, to mark encoded text, unlike the "true" used
				// on script.
				if( encoded!=null && encoded.equalsIgnoreCase("y") )
					m_bufferEncoded = true;
				else
					m_bufferEncoded = false;
                m_readingBuffer = new StringBuffer();
                }
            else if( elm.equals( "workflow-subelements-list" ) )
                {
                currentSubElementsVector = new Vector();
                }
            else if ( elm.equals("workflow-subelement") )
                {
                // Held until the workflow-subelement end element; while it is set, binding,
                // description and display-name ends go to it before the enclosing item.
                currentSubElement = new WorkflowItemSubElement();
                currentSubElement.setName( att.getValue("name") );
                currentSubElement.setLinkedWorkflowId(att.getValue("linked-workflow-id"));
                currentSubElement.setServerUri(att.getValue("serverUri"));
                currentSubElement.setRunningUserName(att.getValue("username"));
                currentSubElement.setRunningPassword(att.getValue("password"));
                currentSubElement.setLinkedCredentialParameterName(att.getValue("credential-parameter-name"));
                }
            else if( elm.equals("presentation") )
                {
                // A fresh parameter presentation is built for each presentation element; the
                // nested reader also receives this start element so it sees the element that opens
                // its content.
                Presentation pres = new ParameterPresentation();
                m_presentationReader = new XmlPresentationReader(pres);
                m_presentationReader.processStartElement(elm, att);
                }
            else if( m_presentationReader != null )
                {
                // Every element inside an open presentation is passed on, so presentation-specific
                // tags need no branch here.
                m_presentationReader.processStartElement(elm, att);
                }
			}
		catch( Exception ex )
			{
            // Logged rather than rethrown, so the parse goes on with whatever state was set before
            // the failure.
            m_log.error("Error while parsing", ex);
			}
		}


	// Parameters outside an input/output section belong to the old workflow format
	private void initOldStylePArameterListParameterList()
        {
        // Runs only when no input/output list is active, so consecutive old-style params share the
        // one m_oldParameter vector.
        if(currentParameterVector == null) {
            System.out.println("Old style workflow loading");

            m_oldParameter = new Vector();
        
            currentParameterVector = m_oldParameter;
        
        }
        }


    /**
     * Attaches each finished object to its parent according to which current fields are set, then
     * clears the field so the next sibling starts fresh.
     */
    protected void processEndElement( String name )
		throws SAXException
		{
		if( name.equals("workflow-item") )
			{
			// An item whose start failed is null here and is skipped, and the field is reset
			// either way.
			if( m_currentItem != null )
				m_workflowItems.add( m_currentItem );

			m_currentItem = null;
			}
		else if( name.equals("workflow-note") )
			{
			if( m_currentWorkflowNote != null )
				m_workflowNotes.add( m_currentWorkflowNote );

			m_currentWorkflowNote = null;
			}
            else if( name.equals( "script" ) )
            {
            if( m_readingBuffer != null )
            {
                // Non-empty text is script content; an empty script only matters for a foreach
                // inside an iteration-catch-block, where it records an empty catch block.
                if( m_readingBuffer.length() > 0 )
	                {
	                String currentScriptContent = m_readingBuffer.toString();
	                if( m_bufferEncoded )
						{
						try
							{

							// Decoding happens once, on the full buffered text, because characters
							// may arrive in several chunks.
							currentScriptContent = UnicodeHelper.decodeString(currentScriptContent);
							}
						catch( IOException e )
							{
							throw new SAXException( "Unable to decode script, reason : "+e.getMessage() );
							}
						}
	                // Runnable items take the text as their script; a foreach takes it as the body
	                // of its loop catch block.
	                if( m_currentItem instanceof WorkflowItemRunnable )
	                    {
	                    ( (WorkflowItemRunnable) m_currentItem ).setScriptContent( currentScriptContent );
	                    }
	                else if( m_currentItem instanceof WorkflowItemForeach )
						{
						((WorkflowItemForeach)m_currentItem).setLoopInnerCatchBlock(currentScriptContent);
						}
	                }
	                else
		                {
			            // Without the open catch-block flag, an empty script inside a foreach
			            // leaves the catch block unset.
			            if( m_currentItem instanceof WorkflowItemForeach )
				            {
				            if(addCatchBlock)
					            {
					            ((WorkflowItemForeach)m_currentItem).setLoopInnerCatchBlock("");
					            }
				            }
	                }
                }
            }
		else if( name.equals("bind") )
            {
            // A bind outside any binding section is dropped here, though the field is still
            // cleared.
            if( m_currentBindingVector != null )
                m_currentBindingVector.add( m_currentBindingElement );

            m_currentBindingElement = null;
            }
		else if( name.equals("in-binding") )
			{
			// An open sub-element takes precedence over the enclosing item, so a sub-element's
			// bindings never overwrite the item's own.
			if( currentSubElement != null )
				{
				currentSubElement.setInBinding( m_currentBindingVector );
				}
			else if( m_currentItem != null )
				{
				m_currentItem.setInBinding( m_currentBindingVector );
				}
			m_currentBindingVector = null;
			}
		else if( name.equals("out-binding") )
        	{
			if( currentSubElement != null )
				{
				currentSubElement.setOutBinding( m_currentBindingVector );
				}
			else if( m_currentItem != null )
				{
				m_currentItem.setOutBinding( m_currentBindingVector );
				}
        	m_currentBindingVector = null;
        	}
        else if( name.equals("input") )
            {
            // The collected list replaces the default empty vector, and clearing the target makes
            // later stray params count as old style.
            m_inParameters = currentParameterVector;
            currentParameterVector = null;
            }
        else if( name.equals("output") )
            {
            m_outParameters = currentParameterVector;
            currentParameterVector = null;
            }
        else if( name.equals( "description" ) )
            {
            // The most specific open object wins: inside a bind within an item, the text describes
            // the binding, and text outside everything becomes the workflow description.
            if( m_readingBuffer != null && m_readingBuffer.length() > 0 )
            {
            if( m_currentBindingElement != null )
                {
                String desc = m_readingBuffer.toString();
                m_currentBindingElement.setDescription( desc );
                }
            else if( currentSubElement != null )
				{
				String desc = m_readingBuffer.toString();
				currentSubElement.setDescription( desc );
				}
            else if( m_currentItem != null )
                {
                String desc = m_readingBuffer.toString();
                m_currentItem.setDescription( desc );
                }
            else if( m_currentParameter != null )
                {
                String desc = m_readingBuffer.toString();
                m_currentParameter.setDescription( desc );
                }
            else if( m_currentAttribute != null )
                {
                String desc = m_readingBuffer.toString();
                m_currentAttribute.setDescription( desc );
                }
            else if( m_currentWorkflowNote != null )
				{
				String desc = m_readingBuffer.toString();
				m_currentWorkflowNote.setText( desc );
				}
            else {
                m_workflowDescription = m_readingBuffer.toString();
            }
            }
            // Cleared even when the text was empty, so later text is no longer captured into this
            // buffer.
            m_readingBuffer = null;
            }
		else if( name.equals("iteration-catch-block") ) 
			{
			addCatchBlock = false;
			}
		else if( name.equals("error-handler") )
			{
			m_isErrorHandler = false;
			}
		else if( name.equals( "ref-types") )
			{
			// Assumes the buffer set at the ref-types start; the raw text becomes the workflow's
			// reference types.
			m_referencesType = m_readingBuffer.toString();
			m_readingBuffer = null;
			}

		else if( name.equals("display-name") )
			{
			// An empty display-name leaves any earlier name in place; otherwise a sub-element,
			// then an item, then the workflow itself gets it, the last overriding the name
			// attribute.
			if( m_readingBuffer != null && m_readingBuffer.length() > 0 )
				{
				if( currentSubElement != null )
					{
					String desc = m_readingBuffer.toString();
					currentSubElement.setDisplayName( desc );
					}
				else
					if( m_currentItem != null )
						{
						String name2 = m_readingBuffer.toString();
						m_currentItem.setDisplayName( name2 );
						}
					else
						{
						m_workflowName = m_readingBuffer.toString();
						}
				}
			m_readingBuffer = null;
			}
		else if( name.equals("condition") )
			{
			// The text content is the comparison; an empty condition element keeps only the
			// attribute values.
			if( m_readingBuffer != null && m_readingBuffer.length() > 0 ) 
					{	
					String cmp = m_readingBuffer.toString();
					m_currentConditionElement.setComparison(cmp);
					}	
		   	 // Generic conditions and switches collect several conditions, while a decision
		   	 // activity holds a single one; under any other item the condition is discarded.
		   	 if( m_currentItem instanceof WorkflowItemGenericCondition )
			   	 {
			     ((WorkflowItemGenericCondition) m_currentItem).addCondition(m_currentConditionElement);
			     }
		     else if( m_currentItem instanceof WorkflowItemDecisionActivity ) {
		    	 ((WorkflowItemDecisionActivity)m_currentItem).setConditionElement(m_currentConditionElement);
		     }
			else if( m_currentItem instanceof WorkflowItemSwitch ) {
				((WorkflowItemSwitch)m_currentItem).addCondition(m_currentConditionElement);	
			}
		     m_currentConditionElement = null;
		    }
		else if( name.equals("reference") )
			{
		   	 // Only foreach and decision-activity items use a reference; elsewhere it is discarded
		   	 // when the field is cleared.
		   	 if( m_currentItem instanceof WorkflowItemForeach )
			   	 {
			     ((WorkflowItemForeach) m_currentItem).setIterationElement(m_currentReferenceElement);
			   	 }
			   	 else
			   	 {
			   	   if( m_currentItem instanceof WorkflowItemDecisionActivity){
			   		   ((WorkflowItemDecisionActivity) m_currentItem).setReferenceElement(m_currentReferenceElement);
					}
			   	 }
			   	 	m_currentReferenceElement = null;
		    }
	    else if( name.equals("param") )
            {
            // Called again in case the param began outside any list, so the add always has a
            // target list.
            initOldStylePArameterListParameterList();
			Collection parameterCollection = currentParameterVector;
			parameterCollection.add(m_currentParameter);
            m_currentParameter = null;
            }
	    else if( name.equals("attrib") )
            {
	    	// Attributes are workflow-wide and kept in document order.
	    	m_attributes.add(m_currentAttribute);
            m_currentAttribute = null;
            }
	    else if( name.equals("value") )
            {
            // Unlike the other text elements, the buffer is not cleared here.
            if( m_readingBuffer != null )
                {
            	String val = m_readingBuffer.toString();
			    if (m_bufferEncoded)
                    {
                    try
                        {
                        val = UnicodeHelper.decodeString(val);
                        }
                    catch (IOException e)
                        {
                        throw new SAXException("Unable to decode attribute value, reason : " + e.getMessage());
                        }
                    }

            	
                // A value outside an open attrib is decoded but not stored.
                if( m_currentAttribute != null )
                    {
					m_currentAttribute.setValueAsString( val );
                    }
                }
            }
        else if ( name.equals("workflow-subelements-list") )
            {
            ((WorkflowItemSubElements) m_currentItem).setWfItemSubElements( currentSubElementsVector );
            // The item here must be a multiple item, since the list is handed to it through a cast
            // to WorkflowItemSubElements.
            currentSubElementsVector = null;
            }
        else if ( name.equals("workflow-subelement") )
            {
            // Sub-elements are added in document order to the list opened by
            // workflow-subelements-list.
            currentSubElementsVector.add( currentSubElement );
            currentSubElement = null;
            }
        else if ( name.equals("presentation") )
            {
            // The end element goes to the nested reader first so it can finish its presentation
            // before it is read back.
            if( m_presentationReader != null )
                {
                m_presentationReader.processEndElement(name);
                Presentation pres = m_presentationReader.getPresentation();

                // An input item owns its presentation; anywhere else the presentation is taken as
                // the workflow's own.
                if( m_currentItem instanceof WorkflowItemInput )
                    {
                    ((WorkflowItemInput) m_currentItem).setPresentation( (ParameterPresentation) pres );
                    }
                else
                    {
                    m_workflowPresentation = pres;
                    }

                m_presentationReader = null;
                }
            }
        else if( m_presentationReader != null )
            {
            // Every end element inside an open presentation is also forwarded, matching the
            // forwarded start elements.
            m_presentationReader.processEndElement(name);
            }
		}


	protected void postProcessDocument()
		throws SAXException
		{
		}

	protected void preProcessDocument()
		throws SAXException
		{
		}

	/**
	 * Text is captured for the current text element and also passed to an open presentation
	 * reader, so text can feed both at once.
	 */
	public void characters( char[] chars, int offset, int length )
		throws SAXException
		{
		if( m_readingBuffer != null )
			m_readingBuffer.append( chars, offset, length );

		if( m_presentationReader != null )
			{
			m_presentationReader.characters( chars, offset, length );
			}
		}

	/**
	 * Returns the live internal vector, which fillWorkflowModel passes straight to the Workflow.
	 */
	public Vector getWorkflowItems()
		{
		return m_workflowItems;
		}

    public Vector getWorkflowNotes()
        {
        return m_workflowNotes;
        }

	/**
	 * Parses the file at the given path, then copies the collected state into the given workflow,
	 * including name and description.
	 */
	public void loadWorkflowFromFile( Workflow workflow, String path )
        {
		parseWithPath( path );
		fillWorkflowModel(workflow, false);
        }


	/**
	 * Database content skips name, description, reference types and object name, leaving those
	 * values on the workflow as they were.
	 */
	public void loadWorkflowFromDBContent(Workflow workflow, String xmlContet)
		{
		parseWithContent(xmlContet);
		fillWorkflowModel(workflow, true);
		
		}
	public void loadWorkflowFromFileContent(Workflow workflow, String xmlContet)
		{
		parseWithContent(xmlContet);
		fillWorkflowModel(workflow, false);
		}
	
	/**
	 * Copies parse results into the workflow; database is true only for loadWorkflowFromDBContent,
	 * which skips the fields those values come from elsewhere.
	 */
	private void fillWorkflowModel(Workflow workflow, boolean database) {
		workflow.setWorkflowItems( getWorkflowItems() );
		workflow.setWorkflowNotes( getWorkflowNotes() );
		// When database is true these four setters are skipped entirely, not called with null.
		if(!database) {
		workflow.setName( m_workflowName );
		workflow.setDescription( m_workflowDescription );
		
		workflow.setReferenceTypes( m_referencesType );
		workflow.setObjectName( m_workflowObjectName );
		}
		workflow.setRootItemName( m_rootItemName );

		workflow.setDefaultErrorHandlerItemName( m_errorHandlerItemName );
		workflow.setDefaultErrorHandlerExceptionBindingName(
			m_errorHandlerExceptionBindingName);
		workflow.setIconId( m_iconId );

		workflow.setStartLocation( m_workflowStartX, m_workflowStartY );

		workflow.setErrorHandlerStartLocation( m_workflowErrorHandlerStartX, m_workflowErrorHandlerStartY );

		Collection items = getWorkflowItems();
		// Gives each item a link back to its owning workflow.
		for( Iterator iter = items.iterator(); iter.hasNext(); )
			{
			WorkflowItem item = (WorkflowItem)iter.next();
			item.setWorkflow( workflow );
			}

		// Any old-style param, even one with no input section, makes the old list win; otherwise
		// the input section's list is used.
		if(m_oldParameter != null)
			{
			workflow.setParameters(m_oldParameter);
			}
		else
			{
			workflow.setParameters(m_inParameters);
			}

		workflow.setOutParameters(m_outParameters);
		workflow.setAttributes(m_attributes);
		workflow.setPresentation((ParameterPresentation) m_workflowPresentation);
		workflow.setAllowedOperations( m_allowedOperations );
		// An unparsable restart or resume mode is ignored, so the workflow keeps whatever mode it
		// already had.
		if( m_restartMode != null )
			{
			try
				{
				workflow.setRestartMode( Integer.parseInt( m_restartMode ) );
				}
			catch( Exception ex )
				{
				IgnoredException.ignore(ex);
				}
			}
		if( m_resumeFromFailedMode != null )
			{
			try
				{
				workflow.setResumeFromFailedMode( Integer.parseInt( m_resumeFromFailedMode ) );
				}
			catch( Exception ex )
				{
				IgnoredException.ignore(ex);
				}
			}

		// A workflow without a version attribute is given "0.0.0".
		if ( m_workflowVersion != null )
		    {
		    workflow.setVersion( m_workflowVersion );
		    }
		else
		    {
		    workflow.setVersion( "0.0.0" );
		    }
	}
	/**
	 * Only meaningful after a parse, since the id comes from the root workflow element.
	 */
	@Override
	public String getExportedId()
		{
		return m_workflowId;
		}

	@Override
	public String getExportedVersion()
		{
		return m_workflowVersion;
		}

	/**
	 * Builds a fresh workflow whose content holder keeps the raw XML, fills it like a file load,
	 * then sets the id and a default object name.
	 */
	@Override
	public Object readFromXml( String xml )
		{
		Workflow workflow = new Workflow(null, null);
		workflow.initWorkflowContent();
		workflow.getWorkflowContent().setXmlContent(xml);
		loadWorkflowFromFileContent( workflow, xml );

		// Repeats the version default already applied inside fillWorkflowModel.
		if ( m_workflowVersion != null )
		    {
		    workflow.setVersion( m_workflowVersion );
		    }
		else
		    {
		    workflow.setVersion( "0.0.0" );
		    }
        workflow.setAllowedOperations( m_allowedOperations );
		workflow.setId( m_workflowId );

        // Falls back to a generic object name when the XML gave none.
        if(workflow.getObjectName() == null) {
            workflow.setObjectName( "Workflow:name=generic" );
        }

		return workflow;
		}

	/**
	 * Loads a workflow from a fixed file, gives it a new content holder, saves it through the
	 * writer and prints the result; any failure is printed rather than thrown.
	 */
	public static void main( String[] args )
		{
		XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
		XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();

		try
			{
			Workflow workflow = new Workflow("pseudo:1");
            reader.loadWorkflowFromFile( workflow, "C:/Tmp/Workflows/wf-parallel-root.workflow-content.xml" );
			workflow.setWorkflowContent(new WorkflowContent("pseudo:2"));

			for(int i = 0;i < workflow.getWorkflowItems().size();i++) {
				WorkflowItem item = workflow.getWorkflowItems().get(i);
				if (item instanceof WorkflowItemRunnable) {
					Properties bindingMap = new Properties();

					bindingMap.setProperty("Key1","Value1");
					bindingMap.setProperty("Key2","Value2");
				}

			}

            writer.saveWorkflow( workflow );
	   		System.out.println( workflow );
			}
		catch( Exception ex )
			{
			ex.printStackTrace();
			}
		System.out.println( "FINISH : "+reader );
		}
	}
