/*
 * Generates a Helm chart, Docker files and, optionally, a GitLab CI file for a Spring project by
 * rendering FreeMarker templates from the classpath into the working directory. execute resolves
 * the working directory, reads the project's application.yml and bootstrap.yml, and builds the
 * template model. It then calls generateFile once per output, guarded by the chart, docker,
 * gitlab, initDb and combine flags. Errors while loading config or writing files set the shared
 * failed flag instead of throwing, and execute reports success as its negation.
 */
package io.buildrun.chart;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component
public class ChartGenerator {

  private final Logger logger = LoggerFactory.getLogger(ChartGenerator.class);

  @Value("${buildrun.initDb:true}")
  boolean initDb;

  @Value("${buildrun.initConfig:false}")
  boolean initConfig;

  /**
   * The value "default" is a marker that execute replaces with the process's current directory.
   */
  @Value("${buildrun.workdir:default}")
  private String workdir;

  /**
   * Number of nested map levels that the generated Helm helper walks when turning application
   * values into environment entries; see buildRunContent.
   */
  @Value("${buildrun.deepOfSpringContent:10}")
  private int deepOfSpringContent;

  /**
   * chart, docker and gitlab each switch a whole group of generated files on or off in execute.
   */
  @Value("${buildrun.chart:true}")
  private boolean chart;

  @Value("${buildrun.docker:true}")
  private boolean docker;

  @Value("${buildrun.gitlab:false}")
  private boolean gitlab;

  /**
   * Passed to every template model, and also decides whether Dockerfile-combine is written.
   */
  @Value("${buildrun.combine:true}")
  private boolean combine;

  private String chartFolder;

  /**
   * Set by loadApplicationConfig and generateFile on any caught I/O or template error, so one
   * failure anywhere in a run makes execute return false.
   */
  private boolean failed;

  public boolean execute(String... args) {
    logger.info(workdir);
    // Must run before chartFolder and loadApplicationConfig are set up, because both build paths
    // from workdir.
    if (workdir == null || "default".equals(workdir)) {
      workdir = Paths.get("").toAbsolutePath().toString();
      logger.info(workdir);
    }
    logger.info(workdir);
    // The last path segment of the working directory names the chart; for example, workdir
    // /work/my-svc gives chartFolder my-svc and outputs under /work/my-svc/chart/my-svc/.
    chartFolder = new File(workdir).getName();
    Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
    // Templates are looked up from the classpath root, so paths like templates/chart/... resolve
    // inside the application's resources.
    cfg.setClassForTemplateLoading(ChartGenerator.class, "/");
    cfg.setDefaultEncoding("UTF-8");

    Map<String, Object> applicationConfig = loadApplicationConfig();

    Map<String, Object> templateData = new HashMap<>();
    // Only values under the bootstrap key are read; a missing file or key puts null in the model
    // rather than raising an error.
    templateData.put(
        "applicationName",
        getNestedValue(applicationConfig, "bootstrap.spring.application.name"));
    templateData.put("serverPort", getNestedValue(applicationConfig, "bootstrap.server.port"));
    templateData.put(
        "managementServerPort",
        getNestedValue(applicationConfig, "bootstrap.management.server.port"));
    templateData.put("initDb", initDb);
    templateData.put("initConfig", initConfig);
    templateData.put("chartFolder", chartFolder);
    templateData.put("combine", combine);

    // The _buildrun.tpl template gets its own model, holding only the generated Go-template text.
    Map<String, Object> buildRunData = new HashMap<>();
    buildRunData.put("content", buildRunContent(deepOfSpringContent));
    logger.info("{}", templateData);

    if (chart) {
      generateFile(
          cfg,
          templateData,
          "templates/chart/_helpers.tpl.ftl",
          workdir + "/chart/" + chartFolder + "/templates/_helpers.tpl");
      generateFile(
          cfg,
          buildRunData,
          "templates/chart/_buildrun.tpl.ftl",
          workdir + "/chart/" + chartFolder + "/templates/_buildrun.tpl");
      generateFile(
          cfg,
          templateData,
          "templates/chart/deployment.yaml.ftl",
          workdir + "/chart/" + chartFolder + "/templates/deployment.yaml");
      if (initDb) {
        generateFile(
            cfg,
            templateData,
            "templates/chart/init-db-job.yaml.ftl",
            workdir + "/chart/" + chartFolder + "/templates/init-db-job.yaml");
      }
      generateFile(
          cfg,
          templateData,
          "templates/chart/helmignore.ftl",
          workdir + "/chart/" + chartFolder + "/.helmignore");
      generateFile(
          cfg,
          templateData,
          "templates/chart/Chart.yaml.ftl",
          workdir + "/chart/" + chartFolder + "/Chart.yaml");
      generateFile(
          cfg,
          templateData,
          "templates/chart/questions.yaml.ftl",
          workdir + "/chart/" + chartFolder + "/questions.yaml.template");
      generateFile(
          cfg,
          templateData,
          "templates/chart/values.yaml.ftl",
          workdir + "/chart/" + chartFolder + "/values.yaml.template");
    }

    if (docker) {
      generateFile(
          cfg, templateData, "templates/docker/Dockerfile.ftl", workdir + "/docker/Dockerfile");
      if (combine) {
        generateFile(
            cfg,
            templateData,
            "templates/docker/Dockerfile-combine.ftl",
            workdir + "/docker/Dockerfile-combine");
      }
      generateFile(
          cfg,
          templateData,
          "templates/docker/Dockerfile-base.ftl",
          workdir + "/docker/Dockerfile-base");
    }

    if (gitlab) {
      generateFile(
          cfg, templateData, "templates/gitlabci/gitlab-ci.yml.ftl", workdir + "/.gitlab-ci.yml");
    }

    return !failed;
  }

  public void generateFile(
      Configuration cfg,
      Map<String, Object> templateData,
      String templatePath,
      String outputFile) {
    Template template = null;

    try {
      template = cfg.getTemplate(templatePath);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Creates any missing parent directories of the output, so the chart and docker folders need
    // not exist beforehand.
    new File(outputFile).getParentFile().mkdirs();
    // Each output file is overwritten; a template or write error is logged and recorded in failed,
    // and execute goes on to the next file.
    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
      template.process(templateData, new OutputStreamWriter(fileOutputStream, "UTF-8"));
    } catch (TemplateException e) {
      e.printStackTrace();
      failed = true;
    } catch (IOException e) {
      e.printStackTrace();
      failed = true;
    }
  }

  /**
   * Reads both YAML files from the project's src/main/resources and wraps them as {bootstrap: ...,
   * application: ...}, the shape that getNestedValue's dotted paths expect.
   */
  private Map loadApplicationConfig() {
    Yaml yaml = new Yaml();
    Map<String, Object> applicationConfig = null;
    Map<String, Object> bootstrapConfig = null;

    String srcResourcesFolder = workdir + "/src/main/resources/";
    logger.info(srcResourcesFolder);
    // Both files are opened together, so if application.yml is missing, bootstrap.yml is not read
    // either; both entries stay null while failed is set.
    try (FileInputStream applicationStream =
            new FileInputStream(srcResourcesFolder + "application.yml");
        FileInputStream bootstrapStream =
            new FileInputStream(srcResourcesFolder + "bootstrap.yml"); ) {

      applicationConfig = yaml.load(applicationStream);
      bootstrapConfig = yaml.load(bootstrapStream);

      logger.info("{}", bootstrapConfig);
      logger.info("{}", applicationConfig);

    } catch (FileNotFoundException e) {
      e.printStackTrace();
      failed = true;
    } catch (IOException e) {
      e.printStackTrace();
      failed = true;
    }

    Map<String, Object> finalConfig = new HashMap<>();
    finalConfig.put("bootstrap", bootstrapConfig);
    finalConfig.put("application", applicationConfig);

    return finalConfig;
  }

  /**
   * Walks a dotted path such as bootstrap.server.port one map level per segment and returns the
   * final value as a string, so a YAML port 8080 becomes "8080". A missing segment, or a non-map
   * value along the way (including a null section from a missing file), returns null.
   */
  private String getNestedValue(Map<String, Object> map, String key) {
    String[] keys = key.split("\\.");
    Map<String, Object> tmpMap = map;
    for (int i = 0; i < keys.length - 1; i++) {
      if (!tmpMap.containsKey(keys[i]) || !(tmpMap.get(keys[i]) instanceof HashMap)) {
        return null;
      }
      tmpMap = (Map) tmpMap.get(keys[i]);
    }
    if (!tmpMap.containsKey(keys[keys.length - 1])) {
      return null;
    }

    return tmpMap.get(keys[keys.length - 1]).toString();
  }

  /**
   * Builds a Helm named template, buildrunenv, that flattens .Values.application into name/value
   * list entries by nesting one if-map/range pair per level, up to deepOfSpringContent levels.
   * Each leaf is named by its keys upper-cased and joined with underscores, so server: {port:
   * 8080} renders as - name: SERVER_PORT with value: "8080". Maps nested deeper than the limit
   * produce nothing, and a depth of 0 yields an empty body.
   */
  private String buildRunContent(int deepOfSpringContent) {
    StringBuffer sb = new StringBuffer();
    sb.append("{{- define \"buildrunenv\" -}}\n");
    sb.append("{{- range $key0, $val0 := .Values.application }}\n");
    for (int i = 0; i < deepOfSpringContent; i++) {
      appendWhiteSpace((i + 1) * 4, sb);
      sb.append("{{- if kindIs  \"map\" $val" + i + "  }}\n");
      appendWhiteSpace((i + 1) * 4 + 2, sb);
      sb.append("{{- range $key" + (i + 1) + ", $val" + (i + 1) + " := $val" + i + " }}\n");
    }
    // Closes the levels innermost first; at level i the else branch handles a non-map $val(i-1),
    // so its name uses keys 0 to i-1. The leading spaces are cosmetic, because {{- trims the
    // whitespace before each action.
    for (int i = deepOfSpringContent; i > 0; i--) {
      appendWhiteSpace(i * 4 + 2, sb);
      sb.append("{{- end }}\n");

      appendWhiteSpace(i * 4, sb);
      sb.append("{{- else }}\n");
      sb.append("- name: ");
      for (int j = 0; j < i; j++) {
        if (j > 0) sb.append("_");
        sb.append("{{ $key" + j + " | upper }}");
      }
      sb.append("\n");
      appendWhiteSpace(2, sb);
      sb.append("value: {{ $val" + (i - 1) + " | quote }}\n");
      appendWhiteSpace(i * 4, sb);
      sb.append("{{- end }}\n");
    }
    // Close the top-level range and then the define.
    sb.append("{{- end }}\n");
    sb.append("{{- end }}\n");
    return sb.toString();
  }

  private void appendWhiteSpace(int count, StringBuffer sb) {
    for (int i = 0; i < count; i++) {
      sb.append(" ");
    }
  }
}
