/*
 * Reads an XML description of types and messages, adds a hash attribute to each entry under its
 * types and messages elements, and writes the document to a second file. addHashes registers the
 * entries of each group in the shared typeMap before analyzing any of them. analyzeType builds a
 * feature string from an entry's responseType, url and var elements and stores the MD5 of that
 * string. It hashes referenced types recursively through attributeFeature and typeFeature, and a
 * name without an entry counts as a base type hashed by its name alone.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class Main {
	public static void main(String[] args) throws DocumentException, IOException {
		addHashes(new File(args[0]), new File(args[1]));
	}

	static HashMap<String, TypeVO> typeMap = new HashMap<String, TypeVO>();

	public static void addHashes(File input, File output) throws DocumentException, IOException {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		SAXReader saxreader = new SAXReader();
		// keep the parser from resolving external entities and DTDs
		try {
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = saxreader.read(input);
		Element root = doc.getRootElement();
		{
			// Every type is registered before any is analyzed, so a var naming a later type finds
			// its definition instead of making it a base type.
			List<Element> types = root.element("types").elements();
			for (Element element : types) {
				TypeVO type = new TypeVO();
				type.data = element;
				// With duplicate names the later element replaces the earlier one, which then
				// never gets a hash attribute.
				typeMap.put(element.attributeValue("name"), type);
			}
			for (Element element : types) {
				analyzeType(element.attributeValue("name"));
			}
		}

		{
			// Messages are registered only after all types are hashed, so a type naming a message
			// has already hashed it as a base type, and this put replaces that entry.
			List<Element> messages = root.element("messages").elements();
			for (Element element : messages) {
				TypeVO type = new TypeVO();
				type.data = element;
				typeMap.put(element.attributeValue("name"), type);
			}
			for (Element element : messages) {
				analyzeType(element.attributeValue("name"));
			}
		}

		XMLWriter xmlWriter = new XMLWriter(new FileWriter(output, StandardCharsets.UTF_8));
		xmlWriter.write(doc);
		xmlWriter.close();
	}

	static MessageDigest messageDigest;

	static String getHash(String text) {
		// digest() also resets the digester, so each call hashes only its own text and returns 32
		// upper-case hex characters.
		messageDigest.update(text.getBytes(StandardCharsets.UTF_8));
		byte[] resultByteArray = messageDigest.digest();
		char[] resultCharArray = new char[resultByteArray.length * 2];
		int index = 0;
		for (byte b : resultByteArray) {
			resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		return new String(resultCharArray);
	}

	static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };

	/**
	 * analyze the data type of name
	 * 
	 * @param name
	 * @return the type entry, with its hash computed
	 */
	static TypeVO analyzeType(String name) {
		{
			// A name with no entry is a base type whose hash is the hash of its name. A set hash
			// marks an entry as done or in progress.
			TypeVO type = typeMap.get(name);
			if (type == null) {
				type = new TypeVO();
				type.hash = getHash(name);
				typeMap.put(name, type);
				System.out.println("创建了基础类型[ " + name + " ]，哈希 " + type.hash);
				return type;
			} else if (type.hash != null) {
				return type;
			} else { // type.data !=null
				// Until its own hash is done, a reference back to this type gets the hash of its name.
				type.hash = getHash(name);
				String featureStr = "";
				// responseType is hashed as a type name while url is copied literally, and a
				// missing attribute adds an empty string.
				featureStr += "\"responseType\":\"" + attributeFeature(type.data, "responseType", true) + "\"";
				featureStr += ", \"url\":\"" + attributeFeature(type.data, "url", false) + "\"";
				System.out.println("组合类型[ " + name + " ]的基础特征字符串是 " + featureStr);

				// Keying by var name sorts the fields, so their order in the XML does not change
				// the hash, and a repeated var name keeps only its last entry.
				TreeMap<String, String> treeMap = new TreeMap<String, String>();
				List<Element> vars = type.data.elements("var");
				for (Element var : vars) {
					String attName = var.attributeValue("name");
					String attFeatureStr = ", \"" + attName + "\":\"" + typeFeature(var.attributeValue("type")) + "\"";
					treeMap.put(attName, attFeatureStr);
					System.out.println("组合类型[ " + name + " ]的属性[ " + attName + " ]的特征字符串是 " + attFeatureStr);
				}
				for (String feature : treeMap.values()) {
					featureStr += feature;
				}
				// The name-based placeholder is replaced here, but a type that referred back to
				// this one during the recursion keeps the placeholder in its own feature string.
				type.hash = getHash(featureStr);
				type.data.addAttribute("hash", type.hash);
				System.out.println("创建了组合类型[ " + name + " ]，哈希 " + type.hash);
				return type;
			}
		}
	}

	static String attributeFeature(Element data, String attribute, boolean asType) {
		String temp = data.attributeValue(attribute);
		if (temp != null)
			if (asType)
				return analyzeType(temp).hash;
			else
				return temp;
		else
			return "";
	}

	/**
	 * e. g. List<Place of interest>
	 * 
	 * @param input
	 * @return
	 */
	static String typeFeature(String input) {
		// Splits the expression into runs of ASCII letters and digits and runs of other
		// characters, replacing each letter-digit run with its type's hash. For "List<Place>" this
		// gives hash("List") + "<" + hash("Place") + ">", and spaces also split runs, so "Place of
		// interest" yields three names.
		String ret = "";
		char[] chars = input.toCharArray();
		Boolean isType = null;
		Boolean currentIsType = null;
		char c;
		int start = 0;
		int end = 0;
		for (; end < chars.length; end++) {
			c = chars[end];
			currentIsType = (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c <= '9' && c >= '0');
			if (currentIsType != isType) {
				if (isType != null) {
					String temp = input.substring(start, end);
					if (isType)
						ret += analyzeType(temp).hash;
					else
						ret += temp;
					start = end;
				}
				isType = currentIsType;
			}
		}
		{
			// Emits the final run, which the loop never flushes because no class change follows
			// it.
			String temp = input.substring(start, end);
			if (currentIsType)
				ret += analyzeType(temp).hash;
			else
				ret += temp;
		}
		return ret;
	}
}
