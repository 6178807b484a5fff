package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * XPath helpers over schema paths: the step between the engine's internal paths and the
 * external ones, and the evaluation of identity-constraint XPaths (selector and field) over the
 * nested-relational DOM built by the filters.
 */
public class XPathEngineOld
{
    public XPathEngineOld()
    {
    }

    /**
     * Turns an internal path into the external one by dropping every step that is "*" (a set
     * level), "#" (a choice level) or a "dummy" name (an anonymous group). The leading "/" and
     * every other step stay as they are: "/S/dummy3" gives "/S", "/S/dummy1/#/a" gives "/S/a",
     * and a set step between dummy3 and TABLE in "/S/dummy3/TABLE/@id" is dropped as well,
     * giving "/S/TABLE/@id". This undoes what TransformXPathsVisitor inserts.
     *
     * @param internalPath [In] internal path
     * @return the external path
     */
    public static String getRealXPath (String internalPath)
    {
        StringBuffer buf = new StringBuffer();
        int start = 0;
        // a relative path keeps its first step without a "/" in front of it
        if (internalPath.startsWith("/") == false)
        {
            int end = internalPath.indexOf('/');
            String step = (end < 0) ? internalPath : internalPath.substring(0, end);
            if (isInternalStep(step) == false)
            {
                buf.append(step);
            }
            if (end < 0)
            {
                return buf.toString();
            }
            start = end;
        }
        while (start >= 0)
        {
            // start is at a "/"
            int end = internalPath.indexOf('/', start + 1);
            String step = (end < 0) ? internalPath.substring(start + 1) : internalPath.substring(start + 1, end);
            if (isInternalStep(step) == false)
            {
                buf.append('/').append(step);
            }
            start = end;
        }
        return buf.toString();
    }

    private static boolean isInternalStep (String step)
    {
        return step.equals("*") || step.equals("#") || step.startsWith("dummy");
    }

    /**
     * @param xpath [In] a path
     * @return the last step of the path, the text after its last "/"
     */
    public static String getSuffix (String xpath)
    {
        return xpath.substring(xpath.lastIndexOf('/') + 1);
    }

    /**
     * Evaluates an identity-constraint XPath (a selector or a field) over the nested-relational
     * DOM. Supported: steps separated by "/", "." and a leading "./", "//" (descendants), "*" and
     * "@*", "@name", alternatives separated by "|"; namespace prefixes and the child:: and
     * attribute:: axes are dropped. Unnamed and "dummy" nodes are passed through when names are
     * matched, and a node whose type names a top-level type of nsdRoot is looked into through that
     * type.
     *
     * @param xpath [In] the XPath; null matches nothing
     * @param context [In] the exp node the path starts from
     * @param nsdRoot [In] root of the nested-relational DOM
     * @return a Vector with one entry per match, never null. Each entry is a Vector of the exp
     *         nodes from below context down to the matched node, the nodes passed through
     *         included; the path "." gives the context node alone.
     * @throws EngineException
     */
    public Vector resolveXPath (String xpath, Node context, Node nsdRoot) throws EngineException
    {
        Vector result = new Vector();
        if (xpath == null)
        {
            return result;
        }

        Vector alternatives = splitAlternatives (xpath);
        for (int i = 0; i < alternatives.size(); i++)
        {
            Vector steps = new Vector();
            Vector descendant = new Vector();
            parseSteps ((String) alternatives.elementAt(i), false, steps, descendant);

            if (steps.size() == 0)
            {
                Vector path = new Vector();
                path.add (context);
                result.add (path);
            }
            else
            {
                matchSteps (steps, descendant, 0, context, new Vector(), result, nsdRoot, new Vector());
            }
        }
        return result;
    }

    /**
     * Splits a path into its alternatives, the parts between its "|", each trimmed; empty parts
     * are kept and null gives one empty part.
     */
    public static Vector splitAlternatives (String xpath)
    {
        Vector alternatives = new Vector();
        if (xpath == null)
        {
            alternatives.add ("");
            return alternatives;
        }
        int start = 0;
        while (start <= xpath.length())
        {
            int end = xpath.indexOf('|', start);
            if (end < 0)
            {
                end = xpath.length();
            }
            alternatives.add (xpath.substring(start, end).trim());
            start = end + 1;
        }
        return alternatives;
    }

    /**
     * Splits one path into its name steps; descendant gets a Boolean per step, true when the
     * step came after "//", or after a leading "/" when leadingDescendant is set (selectors
     * that were ".//a" before Dom2ApiSchemaTranslator dropped their "./"). null gives no steps.
     */
    public static void parseSteps (String path, boolean leadingDescendant, Vector steps, Vector descendant)
    {
        if (path == null)
        {
            return;
        }
        boolean desc = false;
        int start = 0;
        while (start <= path.length())
        {
            int end = path.indexOf('/', start);
            if (end < 0)
            {
                end = path.length();
            }
            String step = path.substring(start, end).trim();
            start = end + 1;

            if (step.length() == 0)
            {
                // an empty step stands between the two slashes of "//", or before a leading "/"
                if (end < path.length() && (start > 1 || leadingDescendant))
                {
                    desc = true;
                }
                continue;
            }
            if (step.equals("."))
            {
                continue;
            }

            boolean attribute = false;
            if (step.startsWith("@"))
            {
                attribute = true;
                step = step.substring(1);
            }
            else if (step.startsWith("attribute::"))
            {
                attribute = true;
                step = step.substring("attribute::".length());
            }
            else if (step.startsWith("child::"))
            {
                step = step.substring("child::".length());
            }
            if (step.indexOf(':') >= 0)
            {
                step = step.substring(step.indexOf(':') + 1);
            }
            if (attribute)
            {
                step = "@" + step;
            }
            steps.add (step);
            descendant.add (desc ? Boolean.TRUE : Boolean.FALSE);
            desc = false;
        }
    }

    private void matchSteps (Vector steps, Vector descendant, int i, Node node, Vector path, Vector result,
                             Node nsdRoot, Vector typesSeen)
    {
        if (i == steps.size())
        {
            result.add (path.clone());
            return;
        }
        String step = (String) steps.elementAt(i);
        boolean desc = ((Boolean) descendant.elementAt(i)).booleanValue();

        String typeName = referencedType(node);
        Node parent = node;
        if (typeName != null)
        {
            // a node of a named type holds no children of its own: look into the type, unless
            // that type was opened since the last step taken (a loop)
            if (typesSeen.contains(typeName))
            {
                return;
            }
            parent = findType (typeName, nsdRoot);
            if (parent == null)
            {
                return;
            }
            typesSeen.add (typeName);
        }

        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeName().equals("exp") == false)
            {
                continue;
            }
            String name = DOMUtil.getAttributeValue("name", child);
            path.add (child);
            if ((name == null) || name.startsWith("dummy"))
            {
                // anonymous groups, sets and records are passed through
                matchSteps (steps, descendant, i, child, path, result, nsdRoot, typesSeen);
            }
            else
            {
                if (stepMatches (step, name))
                {
                    // a step taken: a type met again below is no loop
                    matchSteps (steps, descendant, i + 1, child, path, result, nsdRoot, new Vector());
                }
                if (desc && (name.startsWith("@") == false))
                {
                    matchSteps (steps, descendant, i, child, path, result, nsdRoot, typesSeen);
                }
            }
            path.removeElementAt (path.size() - 1);
        }

        if (typeName != null)
        {
            typesSeen.remove (typeName);
        }
    }

    public static boolean stepMatches (String step, String name)
    {
        if (step.equals("*"))
        {
            return (name.startsWith("@") == false);
        }
        if (step.equals("@*"))
        {
            return name.startsWith("@");
        }
        return step.equals(name);
    }

    /**
     * @return the name of the top-level type the node refers to, or null when the node has
     *         children of its own or a structural, atomic or recursive type
     */
    private String referencedType (Node node)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeName().equals("exp"))
            {
                return null;
            }
        }
        String type = DOMUtil.getAttributeValue("type", node);
        if ((type == null) ||
            type.equals("Record") || type.equals("Set") || type.equals("Union") || type.equals("Simple") ||
            type.endsWith("_ClioRecursiveType_") || type.endsWith("anySimpleType"))
        {
            return null;
        }
        if (type.indexOf(':') >= 0)
        {
            type = type.substring(type.indexOf(':') + 1);
        }
        if (TypeConstants.indexOf(type) >= 0)
        {
            return null;
        }
        return type;
    }

    private Node findType (String typeName, Node nsdRoot)
    {
        for (Node child = nsdRoot.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeName().equals("exp") &&
                "type".equals(DOMUtil.getAttributeValue("kind", child)) &&
                typeName.equals(DOMUtil.getAttributeValue("name", child)))
            {
                return child;
            }
        }
        return null;
    }
}
