/*
 * Runs Main on small protocol XML files in a temporary directory and checks each type and message
 * hash it writes against values rebuilt here. An expected hash is the uppercase hex MD5 of a
 * feature string: the responseType and url fields, then one entry per variable. run writes the
 * input, calls Main.main and collects name-to-hash pairs from the output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// typeMap is static and lives on across calls, so each test uses type names of its own.
public class MainTest {
	@TempDir
	Path dir;

	/**
	 * Hashes UTF-8 bytes, so the expected value never depends on the platform charset.
	 */
	static String md5(String s) throws Exception {
		return java.util.HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/**
	 * Types get empty strings for both fields, as the expectations below show.
	 */
	static String feature(String responseType, String url) {
		return "\"responseType\":\"" + responseType + "\", \"url\":\"" + url + "\"";
	}

	Map<String, String> run(String body) throws Exception {
		File in = dir.resolve("in.xml").toFile();
		File out = dir.resolve("out.xml").toFile();
		Files.writeString(in.toPath(), "<protocol>" + body + "</protocol>");
		Main.main(new String[] { in.getPath(), out.getPath() });
		Map<String, String> hashes = new HashMap<String, String>();
		// The output must contain both a types and a messages element, since dom4j's element
		// returns null for a missing child.
		Element root = new SAXReader().read(out).getRootElement();
		for (String group : new String[] { "types", "messages" })
			for (Element e : root.element(group).elements())
				hashes.put(e.attributeValue("name"), e.attributeValue("hash"));
		return hashes;
	}

	@Test
	void hashesTypesAndMessages() throws Exception {
		Map<String, String> hashes = run("<types>"
				+ "<type name=\"JobTrip\"><var name=\"stops\" type=\"List&lt;JobPlace&gt;\"/><var name=\"id\" type=\"int\"/></type>"
				+ "<type name=\"JobTrip2\"><var name=\"id\" type=\"int\"/><var name=\"stops\" type=\"List&lt;JobPlace&gt;\"/></type>"
				+ "<type name=\"JobPlace\"><var name=\"name\" type=\"String\"/></type>"
				+ "<type name=\"JobNode\"><var name=\"next\" type=\"JobNode\"/></type>"
				+ "</types><messages>"
				+ "<message name=\"JobGet\" url=\"/trip\" responseType=\"JobTrip\"><var name=\"id\" type=\"int\"/></message>"
				+ "<message name=\"JobPing\"><var name=\"id\" type=\"int\"/></message>"
				+ "<message name=\"Job查询\"><var name=\"编号\" type=\"int\"/></message>"
				+ "</messages>");
		// A plain type such as String contributes the MD5 of its name alone.
		String place = md5(feature("", "") + ", \"name\":\"" + md5("String") + "\"");
		String id = ", \"id\":\"" + md5("int") + "\"";
		// id comes before stops although JobTrip declares stops first, so entries are expected in
		// variable-name order. List<JobPlace> becomes md5("List") followed by JobPlace's full hash
		// in angle brackets.
		String trip = md5(feature("", "") + id + ", \"stops\":\"" + md5("List") + "<" + place + ">\"");
		assertEquals(place, hashes.get("JobPlace"));
		assertEquals(trip, hashes.get("JobTrip"));
		assertEquals(trip, hashes.get("JobTrip2"));
		// The message's responseType is replaced by JobTrip's hash, and its url is kept as given.
		assertEquals(md5(feature(trip, "/trip") + id), hashes.get("JobGet"));
		assertEquals(md5(feature("", "") + id), hashes.get("JobPing"));
		// The self-reference is hashed by name only, which ends the recursion.
		assertEquals(md5(feature("", "") + ", \"next\":\"" + md5("JobNode") + "\""), hashes.get("JobNode"));
		// The tests run with a Latin-1 platform charset (pom.xml), so the name and output must not depend on it.
		assertEquals(md5(feature("", "") + ", \"编号\":\"" + md5("int") + "\""), hashes.get("Job查询"));
	}

	@Test
	void messageNamesInTypesAndMalformedInput() throws Exception {
		Map<String, String> hashes = run("<types><type name=\"RuleUser\"><var name=\"m\" type=\"RuleMsg\"/></type></types>"
				+ "<messages><message name=\"RuleMsg\" url=\"/m\"/></messages>");
		// A message name used as a field type is hashed as a plain name, not as the message's
		// hash.
		assertEquals(md5(feature("", "") + ", \"m\":\"" + md5("RuleMsg") + "\""), hashes.get("RuleUser"));
		assertEquals(md5(feature("", "/m")), hashes.get("RuleMsg"));

		File bad = dir.resolve("bad.xml").toFile();
		Files.writeString(bad.toPath(), "<protocol><types>");
		// The truncated document fails to parse, so addHashes throws DocumentException.
		assertThrows(DocumentException.class, () -> Main.addHashes(bad, dir.resolve("bad-out.xml").toFile()));
	}
}
