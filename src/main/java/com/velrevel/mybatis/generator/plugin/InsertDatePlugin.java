/*
 * Rewrites the generated insert and insertSelective statements so that chosen columns take the
 * database's sysdate instead of a bound parameter. validate turns each property into an entry
 * mapping a lowercased table name to a comma-split column list. The two insert hooks check that
 * the current table is listed and pass the statement's child elements to replace, which walks them
 * recursively and substitutes the placeholders. The map is only created in validate, so the hooks
 * depend on it having run first.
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
import org.mybatis.generator.api.dom.xml.Element;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

/**
 * 让insert语句使用sysdate获取时间，而不是使用传入的参数
 */
public class InsertDatePlugin extends PluginAdapter {

	/** 保存表名和字段名的关系，key表名，value表名对应的字段名 */
	private Map<String, List<String>> map;

	public InsertDatePlugin() {
		System.out.println("插件已加载：" + getClass().getName());
	}

	/**
	 * 读取配置文件中的信息
	 */
	public boolean validate(List<String> warnings) {
		// A new map on each validate call, so entries never carry over between calls.
		map = new HashMap<String, List<String>>();

		// 插件使用所需要的配置信息
		if (this.getProperties() != null) {
			Enumeration<Object> enums = this.getProperties().keys();
			while (enums.hasMoreElements()) {
				String key = (String) enums.nextElement();
				String value = (String) this.getProperties().get(key);
				// Empty or missing values register nothing, leaving that table untouched; column
				// names are split on commas without trimming.
				if (value != null && value.length() > 0) {
					map.put(key.toLowerCase(), Arrays.asList(value.split(",")));
				}
			}
		}

		return true;
	}

	// 修改<insert>插入所有字段的sql语句
	public boolean sqlMapInsertElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		// Only listed tables are rewritten; the lookup uses the same lowercasing as validate.
		if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
			replace(element.getElements(), introspectedTable);
		}
		return super.sqlMapInsertElementGenerated(element, introspectedTable);
	}

	// 修改<insert>插入部分字段的sql语句
	public boolean sqlMapInsertSelectiveElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
			replace(element.getElements(), introspectedTable);
		}
		return super.sqlMapInsertSelectiveElementGenerated(element, introspectedTable);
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
					// For property createTime with jdbcType TIMESTAMP, both
					// "#{createTime,jdbcType=TIMESTAMP}" and
					// "#{record.createTime,jdbcType=TIMESTAMP}" become sysdate; a name for which
					// getColumn yields null is skipped.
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
						// set at the same index keeps the list size, so the loop index stays
						// valid, and unchanged text keeps its original element.
						list.set(i, new TextElement(content));
					}
				}else if (ele instanceof XmlElement) {
					// Nested tags, such as the trim and if blocks of insertSelective, are searched
					// too.
					replace(((XmlElement)ele).getElements(), introspectedTable);
				}
			}
		}
	}
}
