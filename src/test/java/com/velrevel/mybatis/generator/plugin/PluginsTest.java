package com.velrevel.mybatis.generator.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.GeneratedXmlFile;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Runs MyBatis Generator in process on the example configuration and schema (H2 in Oracle mode),
 * with the example's plugins or with the ones a test names in their place.
 */
public class PluginsTest {

	private static final String[] UPDATES = { "updateByExampleSelective", "updateByExampleWithBLOBs", "updateByExample",
			"updateByPrimaryKeySelective", "updateByPrimaryKeyWithBLOBs", "updateByPrimaryKey" };

	@Test
	public void fundRightPluginAddsMethodToGeneratedCriteria() throws Exception {
		Map<String, String> files = generate(null);
		String example = files.get("FundInfoExample.java");
		int method = example.indexOf("public Criteria andFundRight(String userId, List<String> roleIdList)");
		assertTrue(method > example.indexOf("class GeneratedCriteria"));
		assertTrue(method < example.indexOf("class Criteria extends GeneratedCriteria"));
		assertTrue(example.contains("t_right.vc_fund_code = fund_code"));
		assertFalse(files.get("FundLogExample.java").contains("andFundRight"));
	}

	@Test
	public void insertDatePluginRewritesBothInserts() throws Exception {
		String mapper = generate(null).get("FundInfoMapper.xml");
		for (String id : new String[] { "insert", "insertSelective" }) {
			String insert = statement(mapper, id);
			assertFalse(insert, insert.contains("Time,jdbcType"));
			assertTrue(insert, insert.contains("sysdate"));
			assertTrue(insert, insert.contains("#{fundCode,jdbcType=VARCHAR}"));
		}
		for (String id : UPDATES) {
			assertTrue(id, statement(mapper, id).contains("createTime,jdbcType=TIMESTAMP}"));
		}
	}

	@Test
	public void updateDatePluginRewritesTheSixUpdates() throws Exception {
		Map<String, String> files = generate(plugin("UpdateDatePlugin", "fund_info", "update_time"));
		String mapper = files.get("FundInfoMapper.xml");
		for (String id : UPDATES) {
			String update = statement(mapper, id);
			assertTrue(update, update.contains("UPDATE_TIME = sysdate"));
			assertTrue(update, update.contains("createTime,jdbcType=TIMESTAMP}"));
		}
		assertTrue(statement(mapper, "insert").contains("#{updateTime,jdbcType=TIMESTAMP}"));
		// A table with no entry is left as generated.
		assertFalse(files.get("FundLogMapper.xml").contains("sysdate"));
	}

	@Test
	public void sysdatePluginRewritesTheWholeMapper() throws Exception {
		String mapper = generate(null).get("FundLogMapper.xml");
		assertFalse(mapper.contains("logTime,jdbcType"));
		for (String id : new String[] { "insert", "insertSelective", "updateByExampleSelective", "updateByExample",
				"updateByPrimaryKeySelective", "updateByPrimaryKey" }) {
			assertTrue(id, statement(mapper, id).contains("sysdate"));
		}
	}

	@Test
	public void propertiesMatchTablesAndColumnsLeniently() throws Exception {
		// A key in another case matches, a name that is not a column is skipped, an empty value leaves the table as generated.
		Map<String, String> files = generate(plugin("SysdatePlugin", "FUND_INFO", "no_such_column,create_time", "fund_log", ""));
		assertFalse(files.get("FundInfoMapper.xml").contains("createTime,jdbcType"));
		assertFalse(files.get("FundLogMapper.xml").contains("sysdate"));
	}

	private static String plugin(String name, String... properties) {
		StringBuilder sb = new StringBuilder("<plugin type=\"" + PluginsTest.class.getPackage().getName() + "." + name + "\">");
		for (int i = 0; i < properties.length; i += 2) {
			sb.append("<property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
		}
		return sb.append("</plugin>").toString();
	}

	private static Map<String, String> generate(String plugins) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("example/generatorConfig.xml")), StandardCharsets.UTF_8);
		if (plugins != null) {
			xml = xml.replaceAll("(?s)<plugin .*</plugin>", plugins);
		}
		List<String> warnings = new ArrayList<String>();
		Configuration config = new ConfigurationParser(warnings).parseConfiguration(new StringReader(xml));
		MyBatisGenerator generator = new MyBatisGenerator(config, new DefaultShellCallback(true), warnings);
		generator.generate(null, null, null, false);
		Map<String, String> files = new HashMap<String, String>();
		for (GeneratedXmlFile file : generator.getGeneratedXmlFiles()) {
			files.put(file.getFileName(), file.getFormattedContent());
		}
		for (GeneratedJavaFile file : generator.getGeneratedJavaFiles()) {
			files.put(file.getFileName(), file.getFormattedContent());
		}
		return files;
	}

	private static String statement(String mapper, String id) {
		Matcher m = Pattern.compile("(?s)<(\\w+) id=\"" + id + "\".*?</\\1>").matcher(mapper);
		assertTrue(id, m.find());
		return m.group();
	}
}
