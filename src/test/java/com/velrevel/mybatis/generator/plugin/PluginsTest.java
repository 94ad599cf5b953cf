/*
 * Checks the text the generator plugins put into mapper XML and example classes. Each test calls
 * generate, which runs the generator in memory and returns formatted files keyed by bare file
 * name, and then cuts single statements out with statement or looks for fragments. One test
 * compiles the generated FundInfoExample, loads it and runs its fund-right condition against an
 * in-memory H2 database seeded by the test. The plugin helper builds a plugin element that
 * generate puts in place of the configured ones.
 */
package com.velrevel.mybatis.generator.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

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

	/**
	 * Ids of the six update statements, used to check that default generation keeps createTime as
	 * a bound parameter and that UpdateDatePlugin rewrites each one.
	 */
	private static final String[] UPDATES = { "updateByExampleSelective", "updateByExampleWithBLOBs", "updateByExample",
			"updateByPrimaryKeySelective", "updateByPrimaryKeyWithBLOBs", "updateByPrimaryKey" };

	@Test
	public void fundRightPluginAddsMethodToGeneratedCriteria() throws Exception {
		Map<String, String> files = generate(null);
		String example = files.get("FundInfoExample.java");
		// Falling between the two class headers places the method inside GeneratedCriteria; a
		// missing method gives -1 and fails the first check.
		int method = example.indexOf("public Criteria andFundRight(String userId, List<String> roleIdList)");
		assertTrue(method > example.indexOf("class GeneratedCriteria"));
		assertTrue(method < example.indexOf("class Criteria extends GeneratedCriteria"));
		assertTrue(example.contains("t_right.vc_fund_code = fund_code"));
		assertFalse(files.get("FundLogExample.java").contains("andFundRight"));
	}

	@Test
	public void fundRightConditionKeepsTheFundsOfTheUserOrRoles() throws Exception {
		Path dir = Files.createTempDirectory("example");
		Path source = dir.resolve("FundInfoExample.java");
		Files.write(source, generate(null).get("FundInfoExample.java").getBytes(StandardCharsets.UTF_8));
		// The system compiler is only present on a JDK, and run returns 0 on success; classes land
		// in package folders under dir, which is what lets the loader below find
		// example.model.FundInfoExample.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
		Class<?> example = new URLClassLoader(new URL[] { dir.toUri().toURL() }).loadClass("example.model.FundInfoExample");
		// INIT runs the schema script from the working directory, and the in-memory database lasts
		// only while this connection is open.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:rights;MODE=Oracle;INIT=RUNSCRIPT FROM 'example/schema.sql'")) {
			// Every rights row inserted below gets c_right '1'.
			db.createStatement().execute("create table otc_basic_fundright (vc_user_id varchar2(20), vc_role_id varchar2(20), vc_fund_code varchar2(20), c_right char(1))");
			PreparedStatement fund = db.prepareStatement("insert into fund_info (fund_id, fund_code) values (?, ?)");
			PreparedStatement right = db.prepareStatement("insert into otc_basic_fundright values (?, ?, ?, '1')");
			// Each row is fund id, fund code, user id, role id: F1 belongs to user u1, F2 to role
			// r1, F3 to user u2, and one rights row is written per fund.
			for (String[] row : new String[][] { { "1", "F1", "u1", null }, { "2", "F2", null, "r1" }, { "3", "F3", "u2", null } }) {
				fund.setString(1, row[0]);
				fund.setString(2, row[1]);
				fund.execute();
				right.setString(1, row[2]);
				right.setString(2, row[3]);
				right.setString(3, row[1]);
				right.execute();
			}
			// u1 alone sees only F1; adding role r1 brings in F2, while F3 of u2 must never
			// appear.
			assertEquals("[F1]", funds(db, example, "u1", null));
			assertEquals("[F1, F2]", funds(db, example, "u1", Arrays.asList("r1")));
		}
	}

	@Test
	public void insertDatePluginRewritesBothInserts() throws Exception {
		String mapper = generate(null).get("FundInfoMapper.xml");
		for (String id : new String[] { "insert", "insertSelective" }) {
			String insert = statement(mapper, id);
			// No Time property stays bound in either insert; the time column takes sysdate while
			// other columns such as fundCode stay bound.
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
		// Only UpdateDatePlugin runs here, mapping table fund_info to column update_time.
		Map<String, String> files = generate(plugin("UpdateDatePlugin", "fund_info", "update_time"));
		String mapper = files.get("FundInfoMapper.xml");
		for (String id : UPDATES) {
			String update = statement(mapper, id);
			assertTrue(update, update.contains("UPDATE_TIME = sysdate"));
			assertTrue(update, update.contains("createTime,jdbcType=TIMESTAMP}"));
		}
		// The insert still binds updateTime, so this plugin touches updates only.
		assertTrue(statement(mapper, "insert").contains("#{updateTime,jdbcType=TIMESTAMP}"));
		// A table with no entry is left as generated.
		assertFalse(files.get("FundLogMapper.xml").contains("sysdate"));
	}

	@Test
	public void sysdatePluginRewritesTheWholeMapper() throws Exception {
		// With the example's own plugins, FundLog's mapper has no bound logTime in any statement.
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
		// create_time is still rewritten although the listed names include one that is not a
		// column.
		assertFalse(files.get("FundInfoMapper.xml").contains("createTime,jdbcType"));
		assertFalse(files.get("FundLogMapper.xml").contains("sysdate"));
	}

	private static String funds(Connection db, Class<?> exampleClass, String userId, List<String> roleIdList) throws Exception {
		// andFundRight is declared on GeneratedCriteria, as the first test shows, so getMethod
		// returns a Method of that nested class and setAccessible is set before each invoke.
		Object criteria = exampleClass.getMethod("createCriteria").invoke(exampleClass.newInstance());
		Method andFundRight = criteria.getClass().getMethod("andFundRight", String.class, List.class);
		andFundRight.setAccessible(true);
		andFundRight.invoke(criteria, userId, roleIdList);
		Method getAllCriteria = criteria.getClass().getMethod("getAllCriteria");
		getAllCriteria.setAccessible(true);
		// andFundRight is the only call made, so its criterion is the first in the list.
		Object criterion = ((List<?>) getAllCriteria.invoke(criteria)).get(0);
		String condition = (String) criterion.getClass().getMethod("getCondition").invoke(criterion);
		// The condition is pasted into a plain query, so the user and role ids must be written
		// into its text; nothing is bound here.
		ResultSet rs = db.createStatement().executeQuery("select fund_code from fund_info where " + condition + " order by fund_code");
		List<String> funds = new ArrayList<String>();
		while (rs.next()) {
			funds.add(rs.getString(1));
		}
		// List.toString gives results such as "[F1, F2]", in fund_code order.
		return funds.toString();
	}

	/**
	 * Properties alternate name and value; plugin("UpdateDatePlugin", "fund_info", "update_time")
	 * yields one plugin element of this package's UpdateDatePlugin with a property named fund_info
	 * whose value is update_time. An odd count throws at properties[i + 1].
	 */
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
			// The greedy pattern spans from the first plugin start tag to the last closing tag, so
			// every configured plugin and anything between them is replaced; null keeps the
			// example's plugins.
			xml = xml.replaceAll("(?s)<plugin .*</plugin>", plugins);
		}
		List<String> warnings = new ArrayList<String>();
		Configuration config = new ConfigurationParser(warnings).parseConfiguration(new StringReader(xml));
		MyBatisGenerator generator = new MyBatisGenerator(config, new DefaultShellCallback(true), warnings);
		// writeFiles is false, so nothing is written to disk and the content is read from the
		// generator's in-memory lists.
		generator.generate(null, null, null, false);
		// Keys are bare file names, so Java files are put after XML files and a later file with
		// the same name replaces an earlier one.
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
		// The backreference closes on the same element name, and the lazy match stops at its first
		// closing tag.
		Matcher m = Pattern.compile("(?s)<(\\w+) id=\"" + id + "\".*?</\\1>").matcher(mapper);
		// A missing statement fails with its id as the message.
		assertTrue(id, m.find());
		return m.group();
	}
}
