package ch.dunes.model.workflow;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * this class represents a stack of activity- and states-ids. By pushIds() and
 * popIds() it keeps track of the stacklevel.
 */
public class IdStack
{
	public static final String SEPARATOR = "/";

	/**
	 * Maximum length of the stack string returned for persistence.
	 */
	private static final int MAX_STACK_LENGTH = 2000;

	/** our string stack **/
	private String m_stack;

	/*
	 * constructors
	 */

	/**
	 * constructs the stack on the base of a persistent string.
	 * 
	 * @param stackFromPersistence
	 */
	public IdStack(String stackFromPersistence)
	{
		// remove slash at the end
		if (stackFromPersistence != null && stackFromPersistence.endsWith(SEPARATOR))
		{
			// Only one end is trimmed. For a string that both starts and ends with a separator,
			// just the trailing one is removed, so "/a/b/" keeps its leading slash.
			m_stack = stackFromPersistence.substring(0, stackFromPersistence.length() - 1);
		}
		else if (stackFromPersistence != null && stackFromPersistence.startsWith(SEPARATOR))
		{
			m_stack = stackFromPersistence.substring(1);
		}
		else
		{
			// A null string is kept as null. The stack then counts as empty, and the first pushId
			// stores the id without a leading separator.
			m_stack = stackFromPersistence;
		}
	}

	/*
	 * public functions
	 */

	/**
	 * pushes the id given to the and of the stack. if the stackString is not
	 * empty, the stacksnext-level is added.
	 * 
	 * @param id
	 */
	public synchronized void pushId(String id)
	{
		if (m_stack != null && m_stack.length() > 0)
		{
			// Ids are URL-encoded before being appended, so an id that contains "/" becomes "%2F"
			// and cannot split into two levels. The readers below decode each segment again.
			m_stack = m_stack + SEPARATOR + escape(id);
		}
		else
		{
			// do not add a slash at the beginning
			m_stack = escape(id);
		}
	}
	
	/**
	 * Null passes through as null. When pushId is called with a null id, this null is concatenated
	 * as the text "null".
	 */
	private String escape(String id)
	{
		if (id == null)
			return null;
		try
		{
			return URLEncoder.encode(id, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// this should never happen.
			return id;
		}
	}
	

	/**
	 * returns true, if the stack is not empty and there are more Elements to
	 * pop
	 * 
	 * @return true, if there are Elements
	 */
	public synchronized boolean hasMoreElement()
	{
		// Both null and "" mean empty, because popping the last element leaves "" rather than
		// null.
		if (m_stack == null || m_stack.length() == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * returns the number of elements in the stack.
	 * 
	 * @return elementCount
	 */
	public synchronized int getElementCount()
	{
		int count = 0;

		if (hasMoreElement())
		{
			// create a id-enumenration from the string" separated by the
			// SEPARATOR
			StringTokenizer list = new StringTokenizer(m_stack, SEPARATOR);

			while (list.hasMoreTokens())
			{
				@SuppressWarnings("unused")
				String id = list.nextToken();
				count++;
			}

			return count;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * pops the last ID in the stack. If there are no more elements in the
	 * stack , null ist returned
	 * 
	 * @return the id
	 */
	public synchronized String popId()
	{
		String result = null;

		if (hasMoreElement())
		{
			// A leading separator gives index 0. The element after it is popped and the stack
			// becomes "".
			int index = m_stack.lastIndexOf(SEPARATOR);

			if (index != -1)
			{
				// pop last Element
				result = m_stack.substring(index + 1);

				if (index > 0)
				{
					m_stack = m_stack.substring(0, index);
				}
				else
				{
					m_stack = "";
				}
			}
			else
			{
				// no separator left: pop the single remaining element
				if (m_stack.length() > 0)
				{
					result = m_stack;
					m_stack = "";
				}
			}
		}

		// Decoding happens only after the segment has been cut out, so encoded separators inside
		// an id are never mistaken for level boundaries.
		return unescape(result);
	}
	
	private String unescape(String result)
	{
		if (result == null)
			return null;
		try
		{
			return URLDecoder.decode(result, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// this should never happen
			return result;
		}
	}

	/**
	 * returns the whole stack as a List
	 * 
	 * @return List stackAsList
	 */
	public synchronized List<String> getStackAsIdList()
	{
		List<String> result = new ArrayList<String>();

		if (hasMoreElement())
		{
			// create a activityId-enumenration from the string" in the
			// attribute separated by the SEPARATOR
			StringTokenizer list = new StringTokenizer(m_stack, SEPARATOR);

			while (list.hasMoreTokens())
			{
				String id = list.nextToken();
				// Empty segments are dropped here, so the list can be shorter than the number of
				// separators suggests.
				if (id != null && id.length() > 0)
				{
					result.add(unescape(id));
				}
			}
		}

		return result;
	}

	/**
	 * returns the Id of the Parent, null if not parents exsists.
	 */
	public synchronized String getParentStackId()
	{
		String result = null;

		if (hasMoreElement())
		{
			int index = m_stack.lastIndexOf(SEPARATOR);

			if (index != -1)
			{
				// For "a/b/c" the prefix "a/b" gives the parent "b". For "a/b" there is no second
				// separator, so "a" itself is returned. With a single element there is no
				// separator at all and the result is null.
				result = m_stack.substring(0, index);
				int parentIndex = result.lastIndexOf(SEPARATOR);
				if (parentIndex != -1)
				{
					// uses the segment between this and the previous
					// separation char
					result = result.substring(parentIndex + 1);
				}
			}
		}
		return unescape(result);
	}

	/**
	 * returns the Id of the last StackElement, returns the complete string, if
	 * there is no separation char.
	 */
	public synchronized String getLastStackId()
	{
		String result = null;

		if (hasMoreElement())
		{
			int index = m_stack.lastIndexOf(SEPARATOR);

			if (index != -1)
			{
				result = m_stack.substring(index + 1);
			}
			else
			{
				result = m_stack;
			}
		}
		return unescape(result);
	}

	/**
	 * returns the Id of the first StackElement, returns the complete string, if
	 * there is no separation char.
	 */
	public synchronized String getFirstStackId()
	{
		String result = null;

		if (hasMoreElement())
		{
			int index = m_stack.indexOf(SEPARATOR);

			if (index != -1)
			{
				result = m_stack.substring(0, index);
			}
			else
			{
				if (m_stack.length() > 0)
				{
					result = m_stack;
				}
			}
		}
		if (result != null)
		{
			return unescape(result);
		}
		else
		{
			return null;
		}
	}

	/**
	 * returns the stack as string
	 * 
	 * @return the stack
	 */
	public synchronized String getStack()
	{
		// The whole string is decoded at once. An id that contained "/" therefore shows up as a
		// real separator in this view, so the result is not fit for parsing back.
		return unescape(m_stack);
	}

	/**
	 * returns the stack in its persistent form, limited to MAX_STACK_LENGTH
	 * characters.
	 * 
	 * @return the stack for persistence
	 */
	public synchronized String getStackForPersistence()
	{
		return getStackForPersistence(MAX_STACK_LENGTH);
	}
	
	/**
	 * Each id is decoded by getStackAsIdList and re-encoded here, which makes the output a clean,
	 * re-parsable form with empty segments removed.
	 */
	public synchronized String getStackForPersistence(int maxLength)
	{		
		StringBuilder r = new StringBuilder();
		List<String> list = getStackAsIdList();
		for (String id : list)
		{
			String encoded = escape(id); 
			r.append(encoded);
			r.append('/');
		}
		
		if (r.length() == 0)
			return "";
		
		// remove slashes at beginning and end
		if (r.charAt(0) == '/')
			r.delete(0, 1);
		if (r.charAt(r.length()-1) == '/')
			r.delete(r.length()-1, r.length());
		
		// The oldest ids are dropped first and the newest are kept. Example: "aa/bb/cc" with
		// maxLength 4 is cut by 4 characters to "b/cc". The partial "b" is then removed, leaving
		// "cc".
		if (r.length() > maxLength)
		{
			int cut = r.length() - maxLength;
			r.delete(0, cut);
			// Remove partial ID at the start of string.
			if (r.length() == 0)
				return "";
			if (r.charAt(0) != '/')
			{
				// find id separator and delete to this position.
				int i = r.indexOf("/");
				// If no separator is left, i is -1 and the delete clears nothing. The partial id
				// stays in the result.
				r.delete(0, i+1);
			}
			// When the result is "" at this point, charAt(0) throws
			// StringIndexOutOfBoundsException.
			if (r.charAt(0) == '/')
				r.delete(0, 1);
		}
			
		return r.toString();
	}
	
	public static void main(String [] args)
	{
		String path1 = "id1/id2/id3";
		String path2 = "/id1/id2/id3";
		String path3 = "id1/id2/id3/";
		
		IdStack stack1 = new IdStack(path1);
		IdStack stack2 = new IdStack(path2);
		IdStack stack3 = new IdStack(path3);

		int i = 0;
		while (stack1.hasMoreElement())
		{
			String id = stack1.popId();
			System.out.println("ID (stack1) ["+i+"] == "+ id);
			i++;
		}
		i = 0;
		while (stack2.hasMoreElement())
		{
			String id = stack2.popId();
			System.out.println("ID (stack2) ["+i+"] == "+ id);
			i++;
		}
		i = 0;
		while (stack3.hasMoreElement())
		{
			String id = stack3.popId();
			System.out.println("ID (stack3) ["+i+"] == "+ id);
			i++;
		}
		
		String path4 = "id1/id2/id3/";
		IdStack stack4 = new IdStack(path4);
		stack4.pushId("newId4");
		System.out.println("ID (stack4) first == "+ stack4.getFirstStackId());
		System.out.println("ID (stack4) last  == "+ stack4.getLastStackId());
		System.out.println("ID (stack4) stack == "+ stack4.getStack());
	}
	
}
