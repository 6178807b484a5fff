package com.ibm.clio.discover;

import com.ibm.clio.nrengine.AttributeMatchFactory;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.filters.XSDFilter;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Suggests source paths similar to a target path. Results map external source paths to a
 * confidence (Float in [0,1]), best first.
 *
 * By name, the last steps of the paths are compared (bigram Dice). With signatures (the values
 * of the source and target leaves read from instance files), a naive-Bayes classifier learns
 * each source leaf from its values; a target leaf is scored by the share of its own values
 * that classify as that source leaf.
 */
public class AttributeMatcher {

	protected Engine engine;
	protected AttributeMatchFactory factory;

	/** External paths of the source leaves, in schema order */
	protected Vector sourceLeaves = new Vector();

	/** The target signatures: external leaf path -> Vector of its values; null until created */
	protected Hashtable targetValues;

	/** The classifier: source leaf -> Hashtable feature -> Integer count, in schema order */
	protected AssociativeArray featureCounts;
	/** source leaf -> Integer number of features seen */
	protected Hashtable featureTotals;
	/** Number of distinct features (the smoothing denominator) */
	protected int vocabularySize;

	/** Naive-Bayes rankings already computed: target path -> AssociativeArray */
	protected Hashtable bayesResults = new Hashtable();

	public AttributeMatcher(Engine engine) {
		this.engine = engine;
		this.factory = engine.getInternalEngine();
	}

	/**
	 * Collects the leaves of the source schema, the candidates of every match.
	 */
	public void initialize() {
		sourceLeaves = externalLeaves(1);
	}

	/**
	 * Reads the values of the source and target leaves from the instance files (at most the
	 * desired sample size per leaf) and trains the classifier on the source values. Rankings
	 * made before are dropped.
	 * @return the number of leaves, of both sides, that have values
	 */
	public int createSignatures(File sourceData, File targetData) throws IOException {
		int sampleSize = engine.getOptions().getDesiredSampleSize();
		Vector leaves = externalLeaves(1);
		Hashtable sourceValues = readSignatures(sourceData, leaves, sampleSize);
		targetValues = readSignatures(targetData, externalLeaves(2), sampleSize);
		bayesResults.clear();

		featureCounts = new AssociativeArray();
		featureTotals = new Hashtable();
		Hashtable vocabulary = new Hashtable();
		for (int i = 0; i < leaves.size(); i++) {
			String leaf = (String) leaves.elementAt(i);
			Vector values = (Vector) sourceValues.get(leaf);
			if (values == null)
				continue;
			Hashtable counts = new Hashtable();
			int total = 0;
			for (int v = 0; v < values.size(); v++) {
				Vector features = features((String) values.elementAt(v));
				for (int f = 0; f < features.size(); f++) {
					Object feature = features.elementAt(f);
					Integer count = (Integer) counts.get(feature);
					counts.put(feature, new Integer(count == null ? 1 : count.intValue() + 1));
					vocabulary.put(feature, feature);
					total++;
				}
			}
			featureCounts.forceAddElement(leaf, counts);
			featureTotals.put(leaf, new Integer(total));
		}
		vocabularySize = vocabulary.size() + 1;
		return sourceValues.size() + targetValues.size();
	}

	/**
	 * @return true if a naive-Bayes ranking exists for the target path
	 */
	public boolean isBayesInitialized(String targetPath) {
		return bayesResults.containsKey(targetPath);
	}

	/**
	 * Ranks the source leaves for the target path by naive Bayes, when there are signatures and
	 * the target leaf has values in them; otherwise the path stays uninitialized. Mode 0 (the
	 * only one) learns from the values; the ranking is kept whole, k is given to the getters.
	 */
	public void initSimilarity(int mode, String targetPath, int k) {
		if (featureCounts == null || featureCounts.size() == 0)
			return;
		Vector values = (Vector) targetValues.get(targetPath);
		if (values == null)
			return;

		int numLeaves = featureCounts.size();
		double[] confidence = new double[numLeaves];
		double[] p = new double[numLeaves];
		for (int v = 0; v < values.size(); v++) {
			Vector features = features((String) values.elementAt(v));
			double max = Double.NEGATIVE_INFINITY;
			// uniform prior: every source leaf is as likely as the others
			for (int c = 0; c < numLeaves; c++) {
				Hashtable counts = (Hashtable) featureCounts.elementAt(c);
				int total = ((Integer) featureTotals.get(featureCounts.keyAt(c))).intValue();
				p[c] = 0.0;
				for (int f = 0; f < features.size(); f++) {
					Integer count = (Integer) counts.get(features.elementAt(f));
					p[c] += Math.log(((count == null ? 0 : count.intValue()) + 1.0)
									/ (total + vocabularySize));
				}
				if (p[c] > max)
					max = p[c];
			}
			// from logarithms to the value's posterior over the source leaves
			double sum = 0.0;
			for (int c = 0; c < numLeaves; c++) {
				p[c] = Math.exp(p[c] - max);
				sum += p[c];
			}
			for (int c = 0; c < numLeaves; c++)
				confidence[c] += p[c] / sum / values.size();
		}

		AssociativeArray ranking = new AssociativeArray();
		for (int c = 0; c < numLeaves; c++)
			ranking.forceAddElement(featureCounts.keyAt(c),
									new Float(Math.min(1.0f, (float) confidence[c])));
		bayesResults.put(targetPath, sort(ranking, numLeaves));
	}

	/**
	 * @return the k source leaves whose values the target leaf's values resemble most; empty
	 * if the path has no naive-Bayes ranking
	 */
	public AssociativeArray getSimilarNaiveBayes(String targetPath, int k) {
		AssociativeArray ranking = (AssociativeArray) bayesResults.get(targetPath);
		if (ranking == null)
			return new AssociativeArray();
		return sort(ranking, k);
	}

	/**
	 * @return the k source leaves whose names (last steps, without '@', in lower case) are most
	 * similar to the target leaf's name
	 */
	public AssociativeArray getSimilarByName(String targetPath, int k) {
		String targetName = leafName(targetPath);
		AssociativeArray similar = new AssociativeArray();
		for (int i = 0; i < sourceLeaves.size(); i++) {
			String sourcePath = (String) sourceLeaves.elementAt(i);
			similar.forceAddElement(sourcePath,
									new Float(nameSimilarity(leafName(sourcePath), targetName)));
		}
		return sort(similar, k);
	}

	/////////////////////////////////////////////////////////////////////

	/** The external paths of all the leaves of a side */
	protected Vector externalLeaves(int side) {
		AssociativeArray leaves = factory.getAllLeaves(side);
		Vector paths = new Vector(leaves.size());
		for (int i = 0; i < leaves.size(); i++)
			paths.add(engine.externalize((String) leaves.keyAt(i), side));
		return paths;
	}

	/**
	 * The leaf's name: its last step, the element's for the value of an element with
	 * attributes; without '@', in lower case.
	 */
	protected static String leafName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals(XSDFilter.VALUE) && path.lastIndexOf('/') > 0)
			return leafName(path.substring(0, path.lastIndexOf('/')));
		if (name.startsWith("@"))
			name = name.substring(1);
		return name.toLowerCase();
	}

	/**
	 * Dice coefficient of the two names' letter pairs (each pair counted once per
	 * occurrence); names of one letter are similar only when equal.
	 */
	protected static float nameSimilarity(String a, String b) {
		if (a.length() < 2 || b.length() < 2)
			return a.equals(b) ? 1.0f : 0.0f;
		Vector pairs = new Vector();
		for (int i = 0; i < a.length() - 1; i++)
			pairs.add(a.substring(i, i + 2));
		int common = 0;
		for (int i = 0; i < b.length() - 1; i++)
			if (pairs.remove(b.substring(i, i + 2)))
				common++;
		return (2.0f * common) / (a.length() - 1 + b.length() - 1);
	}

	/** The first k entries by descending confidence; equal ones keep their order */
	protected static AssociativeArray sort(AssociativeArray similar, int k) {
		Vector keys = new Vector();
		Vector values = new Vector();
		for (int i = 0; i < similar.size(); i++) {
			float value = ((Float) similar.elementAt(i)).floatValue();
			int pos = values.size();
			while (pos > 0 && ((Float) values.elementAt(pos - 1)).floatValue() < value)
				pos--;
			keys.insertElementAt(similar.keyAt(i), pos);
			values.insertElementAt(similar.elementAt(i), pos);
		}
		AssociativeArray sorted = new AssociativeArray();
		for (int i = 0; i < keys.size() && i < k; i++)
			sorted.forceAddElement(keys.elementAt(i), values.elementAt(i));
		return sorted;
	}

	/**
	 * The features of a value: its words in lower case, and its shape (runs of digits, upper
	 * and lower case letters written as 9, A and a; other characters kept).
	 */
	protected static Vector features(String value) {
		Vector features = new Vector();
		StringBuffer word = new StringBuffer();
		StringBuffer shape = new StringBuffer("shape:");
		char last = 0;
		for (int i = 0; i <= value.length(); i++) {
			char ch = (i < value.length()) ? value.charAt(i) : ' ';
			if (Character.isLetterOrDigit(ch)) {
				word.append(Character.toLowerCase(ch));
			} else if (word.length() > 0) {
				features.add(word.toString());
				word.setLength(0);
			}
			if (i == value.length())
				break;
			char kind = Character.isDigit(ch) ? '9'
				: Character.isUpperCase(ch) ? 'A'
				: Character.isLetter(ch) ? 'a' : ch;
			if (kind != last)
				shape.append(kind);
			last = kind;
		}
		features.add(shape.toString());
		return features;
	}

	/**
	 * The values of the given leaves found in the instance file, at most sampleSize each. A
	 * leaf is found by its steps below the root, so a root renamed by the engine still matches.
	 * @return external leaf path -> Vector of values, for the leaves that have values
	 */
	protected static Hashtable readSignatures(File data, Vector leaves, int sampleSize)
		throws IOException {
		Hashtable byStep = new Hashtable();
		for (int i = 0; i < leaves.size(); i++) {
			String leaf = (String) leaves.elementAt(i);
			String steps = belowRoot(leaf);
			if (steps.endsWith("/" + XSDFilter.VALUE))
				steps = steps.substring(0, steps.length() - XSDFilter.VALUE.length() - 1);
			byStep.put(steps, leaf);
		}
		ValueCollector collector = new ValueCollector(byStep, sampleSize);
		try {
			SAXParserFactory parsers = SAXParserFactory.newInstance();
			parsers.setNamespaceAware(true);
			parsers.newSAXParser().parse(data, collector);
		} catch (SAXException e) {
			throw new IOException(data + ": " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		}
		return collector.values;
	}

	/** The steps of the path below its first one ("/db/emp/@no" gives "/emp/@no") */
	protected static String belowRoot(String path) {
		int second = path.indexOf('/', 1);
		return (second < 0) ? "" : path.substring(second);
	}

	/**
	 * Collects the text of the elements without element children and the attribute values,
	 * for the leaves it is given.
	 */
	static class ValueCollector extends DefaultHandler {
		Hashtable byStep;
		int sampleSize;
		Hashtable values = new Hashtable();
		Vector paths = new Vector();
		Vector texts = new Vector();
		Vector hasChildren = new Vector();

		ValueCollector(Hashtable byStep, int sampleSize) {
			this.byStep = byStep;
			this.sampleSize = sampleSize;
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			String parent = paths.isEmpty() ? null : (String) paths.lastElement();
			if (!hasChildren.isEmpty())
				hasChildren.setElementAt(Boolean.TRUE, hasChildren.size() - 1);
			String path = (parent == null) ? "" : parent + "/" + localName;
			paths.add(path);
			texts.add(new StringBuffer());
			hasChildren.add(Boolean.FALSE);
			for (int i = 0; i < atts.getLength(); i++)
				add(path + "/@" + atts.getLocalName(i), atts.getValue(i));
		}

		public void characters(char[] ch, int start, int length) {
			if (!texts.isEmpty())
				((StringBuffer) texts.lastElement()).append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) {
			String path = (String) paths.remove(paths.size() - 1);
			String text = texts.remove(texts.size() - 1).toString().trim();
			boolean inner = ((Boolean) hasChildren.remove(hasChildren.size() - 1)).booleanValue();
			if (!inner)
				add(path, text);
		}

		void add(String steps, String value) {
			String leaf = (String) byStep.get(steps);
			if (leaf == null || value.length() == 0)
				return;
			Vector leafValues = (Vector) values.get(leaf);
			if (leafValues == null) {
				leafValues = new Vector();
				values.put(leaf, leafValues);
			}
			if (leafValues.size() < sampleSize)
				leafValues.add(value);
		}
	}
}
