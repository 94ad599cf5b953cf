/*
 * Applies the same sysdate substitution to the whole generated mapper XML rather than to single
 * statements. For a table listed in the properties, every text element below the root, in any
 * statement, has the configured columns' parameter placeholders replaced by sysdate. validate
 * builds the table-to-columns map, and sqlMapDocumentGenerated runs the recursive replace once per
 * table's document.
 */
package com.velrevel.mybatis.generator.plugin;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.Element;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

/**
 * 把审计信息的逻辑放在sql语句中，而不是代码中
 */

public class SysdatePlugin extends PluginAdapter {
	
	/** 保存表名和字段名的关系，key表名，value表名对应的字段名 */
	private Map<String, List<String>> map;

	public SysdatePlugin() {
		System.out.println("插件已加载：" + getClass().getName());
	}

	/**
	 * 读取配置文件中的信息
	 */
	public boolean validate(List<String> warnings) {
		// Keyed by lowercased table name, with the configured column names in property order.
		map = new HashMap<String, List<String>>();

		// 插件使用所需要的配置信息
		if (this.getProperties() != null) {
			Enumeration<Object> enums = this.getProperties().keys();
			while (enums.hasMoreElements()) {
				String key = (String) enums.nextElement();
				String value = (String) this.getProperties().get(key);
				if (value != null && value.length() > 0) {
					// Values split on commas without trimming; blank values add no entry.
					map.put(key.toLowerCase(), Arrays.asList(value.split(",")));
				}
			}
		}

		return true;
	}
	
	public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {
		if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
			// Starting from the root's children reaches every statement, so a placeholder is
			// replaced wherever it appears, including where clauses.
			replace(document.getRootElement().getElements(), introspectedTable);
		}
		return super.sqlMapDocumentGenerated(document, introspectedTable);
	}
	
	/**
	 * 循环遍历，寻找符合条件的标签
	 * 
	 * @param list
	 */
	private void replace(List<Element> list, IntrospectedTable introspectedTable) {
		if (list != null && list.isEmpty() == false) {
			for (int i = 0; i < list.size(); i++) {
				Element ele = list.get(i);
				if (ele instanceof TextElement) {
					String  content = ((TextElement)ele).getContent();
					// map.get cannot be null here, because replace only runs after containsKey
					// succeeded for the same lowercased name.
					for (String columnNameFromProperty : map.get(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
						IntrospectedColumn column = introspectedTable.getColumn(columnNameFromProperty);
						if (column != null) {
							String propertyName = column.getJavaProperty();
							String jdbcTypeName = column.getJdbcTypeName();
							String textToBeReplace = "#{" + propertyName + ",jdbcType=" + jdbcTypeName + "}";
							String textToBeReplace2="#{record."+propertyName + ",jdbcType=" + jdbcTypeName + "}";
							content = content.replace(textToBeReplace, "sysdate");
							content = content.replace(textToBeReplace2, "sysdate");
						}
					}
					// 如果文本发生了变化，就重新生成TextElement
					String originalContent = ((TextElement)ele).getContent();
					if (originalContent.equals(content) == false) {
						// The list is altered by index only when the text changed, keeping its
						// size and the loop index intact.
						list.set(i, new TextElement(content));
					}
				}else if (ele instanceof XmlElement) {
					// Recursion covers if, set and trim blocks at any depth.
					replace(((XmlElement)ele).getElements(), introspectedTable);
				}
			}
		}
	}
}
