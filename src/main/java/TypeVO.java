import org.dom4j.Element;

public class TypeVO {
	/**
	 * Null until analyzeType computes it.
	 */
	String hash;// 哈希
	/** 类型描述 */
	Element data;
}
