/*
 * Rewrites each generated update statement so that configured columns are set to the database's
 * sysdate instead of a bound parameter. validate maps lowercased table names to comma-split column
 * lists. Each of the six update hooks checks that the current table is listed and hands the
 * statement's child elements to replace, which walks them recursively and swaps both the plain and
 * the record-prefixed placeholder forms. The map is only created in validate, so the hooks rely on
 * it having run before them.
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

public class UpdateDatePlugin extends PluginAdapter {
	
	/** 保存表名和字段名的关系，key表名，value表名对应的字段名 */
	private Map<String, List<String>> map;
	
	public UpdateDatePlugin() {
		System.out.println("插件已加载："+getClass().getName());
	}

	/**
	 * 读取配置文件中的信息
	 */
	public boolean validate(List<String> warnings) {
		// Rebuilt on each validate call, so only the current properties apply.
		map = new HashMap<String, List<String>>();
		
		// 插件使用所需要的配置信息
        if (this.getProperties() != null) {
            Enumeration<Object> enums = this.getProperties().keys();
            while (enums.hasMoreElements()) {
                String key = (String) enums.nextElement();
                String value = (String) this.getProperties().get(key);
                // A table whose value is empty is not registered and keeps its update statements
                // unchanged.
                if (value != null && value.length() > 0) {
                    map.put(key.toLowerCase(), Arrays.asList(value.split(",")));
                }
            }
        }
		
		return true;
	}
	
    /**
     * Statements with and without BLOB columns are generated separately, so both key-based
     * variants need the rewrite.
     */
    public boolean sqlMapUpdateByPrimaryKeyWithBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
        if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
            replace(element.getElements(), introspectedTable);
        }
		// Returning the adapter's result keeps the element in the generated mapper.
		return super.sqlMapUpdateByPrimaryKeyWithBLOBsElementGenerated(element, introspectedTable);
    }
    
    public boolean sqlMapUpdateByPrimaryKeyWithoutBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
        if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
            replace(element.getElements(), introspectedTable);
        }
		return super.sqlMapUpdateByPrimaryKeyWithoutBLOBsElementGenerated(element, introspectedTable);
    }
    
    /**
     * The by-example updates bind the record as "record", which is why replace also matches the
     * #{record.…} form.
     */
    public boolean sqlMapUpdateByExampleWithBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
    	if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
    		replace(element.getElements(), introspectedTable);
    	}
    	return super.sqlMapUpdateByExampleWithBLOBsElementGenerated(element, introspectedTable);
    }
    
    public boolean sqlMapUpdateByExampleWithoutBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
    	if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
    		replace(element.getElements(), introspectedTable);
    	}
    	return super.sqlMapUpdateByExampleWithoutBLOBsElementGenerated(element, introspectedTable);
    }
    
    /**
     * Selective variants wrap each column in an if tag, which the recursion in replace reaches.
     */
    public boolean sqlMapUpdateByExampleSelectiveElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
        if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
            replace(element.getElements(), introspectedTable);
        }
		return super.sqlMapUpdateByExampleSelectiveElementGenerated(element, introspectedTable);
    }
    
    public boolean sqlMapUpdateByPrimaryKeySelectiveElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
        if (map.containsKey(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
            replace(element.getElements(), introspectedTable);
        }
		return super.sqlMapUpdateByPrimaryKeySelectiveElementGenerated(element, introspectedTable);
	}
	
	/**
	 * 循环遍历，寻找符合条件的标签
	 * @param list
	 */
	private void replace(List<Element> list, IntrospectedTable introspectedTable){
		if(list != null && list.isEmpty()==false){
			for(int i=0; i<list.size(); i++){
				Element ele = list.get(i);
				if(ele instanceof TextElement){
					String content = ((TextElement) ele).getContent();
					// The configured list is looked up again for every text element, and every
					// column is tried against the same text in order.
					for (String columnNameFromProperty : map.get(introspectedTable.getTableConfiguration().getTableName().toLowerCase())) {
						IntrospectedColumn column = introspectedTable.getColumn(columnNameFromProperty);
						if (column != null) {
							String propertyName = column.getJavaProperty();
							String jdbcTypeName = column.getJdbcTypeName();
							String textToBeReplace = "#{"+propertyName+",jdbcType="+jdbcTypeName+"}";
							String textToBeReplace2="#{record."+propertyName+",jdbcType="+jdbcTypeName+"}";
							// Example: property updateTime with jdbcType TIMESTAMP turns
							// "update_time = #{updateTime,jdbcType=TIMESTAMP}," into "update_time
							// = sysdate,".
							content = content.replace(textToBeReplace, "sysdate");
							content = content.replace(textToBeReplace2, "sysdate");
						}
					}
					// 如果文本发生了变化，就重新生成TextElement
					String originalContent = ((TextElement) ele).getContent();
					if (originalContent.equals(content) == false) {
						// The element is replaced only when its text changed, keeping the list
						// size and the loop index valid.
						list.set(i, new TextElement(content));
					}
				}else if(ele instanceof XmlElement){
					// Child elements are handled depth-first before the loop moves to the next
					// sibling.
					replace(((XmlElement) ele).getElements(), introspectedTable);
				}
			}
		}
	}
}
