/*
 * Adds a fund-permission filter method to the criteria class inside a generated Example, for
 * tables named in the plugin properties. validate copies each property into configMap, keyed by
 * lowercased table name with the fund-code column as its value. modelExampleClassGenerated then
 * looks up the current table and, on a match, appends a public andFundRight(String userId,
 * List<String> roleIdList) method whose body is emitted as Java source text. validate must run
 * before the class hook, since an empty map adds nothing.
 */
package com.velrevel.mybatis.generator.plugin;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.InnerClass;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;

/**
 * 在model Example中添加一个查询条件，活动用户在基金为的权限
 * 指定字段、插件生成的类名、插件生成的方法的返回值、参数，如果需要在方法中添加逻辑可以修改andFundRight的方法体
 */
public class FundRightPlugin extends PluginAdapter {
	
	/**
	 * Keys are lowercased table names; each value is the column expression written after
	 * t_right.vc_fund_code = in the emitted SQL.
	 */
	private Map<String,String> configMap = new HashMap<String,String>();
	
	public FundRightPlugin() {
		System.out.println("插件已加载："+getClass().getName());
	}
	
	/**
	 * 读取配置文件中的信息
	 */
	@Override
	public boolean validate(List<String> warnings) {
		// 插件使用所需要的配置信息
        if (this.getProperties() != null) {
            Enumeration<Object> enums = this.getProperties().keys();
            while (enums.hasMoreElements()) {
                String key = (String) enums.nextElement();
                String value = (String) this.getProperties().get(key);
                // Lowercasing the key matches the lowercased table name used in the lookup, so
                // property keys match whatever their case.
                configMap.put(key.toLowerCase(), value);
            }
        }
        
		// Always returning true keeps the plugin active even when no properties are given.
		return true;
	}
	
	@Override
	public boolean modelExampleClassGenerated(TopLevelClass topLevelClass,
			IntrospectedTable introspectedTable) {
		
		// Tables without a property entry get no extra method.
		String tableName = introspectedTable.getTableConfiguration().getTableName().toLowerCase();
		if(configMap.containsKey(tableName)){
			String columnName = configMap.get(tableName);
			List<InnerClass> innerClassesList = topLevelClass.getInnerClasses();
			for(InnerClass innerClass : innerClassesList){
				if(innerClass.getType() == FullyQualifiedJavaType.getGeneratedCriteriaInstance()){
					System.out.println(innerClass.getType());
					// 为Criteria添加方法
					Method method = new Method();
					method.setVisibility(JavaVisibility.PUBLIC);
					method.setName("andFundRight");
					method.addParameter(new Parameter(new FullyQualifiedJavaType("String"), "userId"));
					method.addParameter(new Parameter(new FullyQualifiedJavaType("List<String>"), "roleIdList"));
					method.setReturnType(FullyQualifiedJavaType.getCriteriaInstance());
					
					// The generated body builds one OR group that starts with 1=0, so with a null
					// userId and a null or empty role list the criterion is "(1=0 )" and matches
					// no row. Single quotes in values are doubled. Example: userId "a'b" and roles
					// ["r1","r2"] give a user branch on 'a''b' and a role branch on ('r1','r2'),
					// where deleteCharAt removes the trailing comma before the closing bracket.
					method.addBodyLine("String sql=\"\";"
									 + "sql+=\"(1=0 \";"
									 + "if(userId!=null){sql+=\"or exists (select 1 from otc_basic_fundright t_right where t_right.vc_user_id = '\"+userId.replace(\"'\",\"''\")+\"' and t_right.vc_fund_code = "+columnName+" and t_right.c_right = '1')\";}"
									 + "if(roleIdList!=null&&!roleIdList.isEmpty()){"
										 + "StringBuffer roleIdConditionValueBf=new StringBuffer();"
										 + "roleIdConditionValueBf.append(\"(\");"
										 + "for(String roleId:roleIdList){"
										 	+ "roleIdConditionValueBf.append(\"'\");"
								 			+ "roleIdConditionValueBf.append(String.valueOf(roleId).replace(\"'\",\"''\"));"
								 			+ "roleIdConditionValueBf.append(\"'\");"
								 			+ "roleIdConditionValueBf.append(\",\");"
										 + "}"
										 + "roleIdConditionValueBf.deleteCharAt(roleIdConditionValueBf.length()-1);"
										 + "roleIdConditionValueBf.append(\")\");"
										 + "sql+=\"or exists (select 1 from otc_basic_fundright t_right where t_right.vc_role_id in \"+roleIdConditionValueBf.toString()+\" and t_right.vc_fund_code = "+columnName+"  and t_right.c_right = '1')\";"
									 + "}"
					
									 + "sql+=\")\";"
									 + "addCriterion(sql);");
					
					// Returning this as Criteria lets callers chain further and... conditions
					// after andFundRight.
					method.addBodyLine("return (Criteria) this;");
					innerClass.addMethod(method);
					
				}
						
			}
		}
		
		// The adapter's result decides whether the Example class is still generated.
		return super.modelExampleClassGenerated(topLevelClass, introspectedTable);
	}
	
}
