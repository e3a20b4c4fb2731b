/*
 * Tests the generator by copying the example service sources into a fresh directory under target,
 * running the generator in a Spring test context with buildrun properties, and asserting on the
 * files it writes. Each test uses its own directory name, so tests never read each other's output.
 * Properties switch the chart, Docker, GitLab, combine and init outputs, and the tests check both
 * what is written and what is left out.
 */
package io.buildrun.chart;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.FileSystemUtils;

class ChartGeneratorTest {

  private Path copyExample(String name) throws IOException {
    // The old copy is deleted first, so generated files left from an earlier run cannot satisfy an
    // isNotEmptyFile or doesNotExist check; only src is copied.
    Path dir = Path.of("target", name, "demo-service");
    FileSystemUtils.deleteRecursively(dir);
    FileSystemUtils.copyRecursively(Path.of("example/demo-service/src"), dir.resolve("src"));
    return dir;
  }

  private Path generate(Path dir, String... properties) {
    // Fails the test at once if the run reports failure, then returns the same directory so
    // callers can chain it with copyExample.
    assertThat(execute(dir, properties)).isTrue();
    return dir;
  }

  private boolean execute(Path dir, String... properties) {
    // A one-element array lets the lambda hand back the result, since a lambda cannot assign a
    // local; it stays false unless execute returns true.
    boolean[] success = new boolean[1];
    new ApplicationContextRunner()
        .withUserConfiguration(ChartGenerator.class)
        .withPropertyValues("buildrun.workdir=" + dir)
        .withPropertyValues(properties)
        .run(context -> success[0] = context.getBean(ChartGenerator.class).execute());
    return success[0];
  }

  private String read(Path dir, String file) throws IOException {
    return Files.readString(dir.resolve(file));
  }

  @Test
  void chartJobWritesTheWholeChart() throws IOException {
    Path dir = generate(copyExample("chart"));
    Path chart = dir.resolve("chart/demo-service");
    for (String file :
        new String[] {
          "templates/_helpers.tpl", "templates/_buildrun.tpl", "templates/deployment.yaml",
          "templates/init-db-job.yaml", ".helmignore", "Chart.yaml",
          "questions.yaml.template", "values.yaml.template"
        }) {
      assertThat(chart.resolve(file)).isNotEmptyFile();
    }
    assertThat(read(chart, "Chart.yaml")).contains("name: demo-service");
    assertThat(read(chart, "templates/deployment.yaml"))
        .contains("containerPort: 8080", "containerPort: 8081", "include \"buildrunenv\" .")
        .doesNotContain("initContainers");
    assertThat(read(chart, "templates/_buildrun.tpl")).startsWith("{{- define \"buildrunenv\" -}}");
    // GitLab output is only expected when buildrun.gitlab=true is set.
    assertThat(dir.resolve(".gitlab-ci.yml")).doesNotExist();
  }

  @Test
  void buildRunContentNamesNestedKeysUpToItsDepth() throws IOException {
    Path dir = generate(copyExample("depth"), "buildrun.deepOfSpringContent=2");
    // At depth 2 the expected template names each variable by joining the uppercased first- and
    // second-level keys with an underscore, and no deeper key variable appears.
    assertThat(read(dir, "chart/demo-service/templates/_buildrun.tpl"))
        .contains("- name: {{ $key0 | upper }}_{{ $key1 | upper }}\n  value: {{ $val1 | quote }}")
        .doesNotContain("$key3");
  }

  @Test
  void initSwitchesChooseTheInitJobAndContainer() throws IOException {
    Path dir =
        generate(copyExample("init"), "buildrun.initDb=false", "buildrun.initConfig=true");
    assertThat(dir.resolve("chart/demo-service/templates/init-db-job.yaml")).doesNotExist();
    assertThat(read(dir, "chart/demo-service/templates/deployment.yaml"))
        .contains("initContainers:", "toJson .Values.initConfig.args");
    assertThat(read(dir, "chart/demo-service/values.yaml.template"))
        .contains("initConfig:\n  args: []")
        .doesNotContain("initDb");
  }

  @Test
  void deploymentWithoutManagementPortHasTheHttpPortOnly() throws IOException {
    Path dir = copyExample("nomanagement");
    // Replaces bootstrap.yml with one that sets only the name and port 9090, so no management port
    // is configured and the deployment should end with the env include.
    Files.writeString(
        dir.resolve("src/main/resources/bootstrap.yml"),
        "spring:\n  application:\n    name: demo-service\nserver:\n  port: 9090\n");
    generate(dir);
    assertThat(read(dir, "chart/demo-service/templates/deployment.yaml"))
        .contains("containerPort: 9090")
        .doesNotContain("management")
        .endsWith("include \"buildrunenv\" . | nindent 12 }}\n");
  }

  @Test
  void missingApplicationYmlOrUnwritableOutputFailsTheRun() throws IOException {
    Path noApplication = copyExample("noapplication");
    // Without application.yml the run is expected to return false rather than throw.
    Files.delete(noApplication.resolve("src/main/resources/application.yml"));
    assertThat(execute(noApplication)).isFalse();
    Path unwritable = copyExample("unwritable");
    // A directory at docker/Dockerfile blocks the file write; chart=false limits the run to the
    // Docker output, so that write is what makes the run fail.
    Files.createDirectories(unwritable.resolve("docker/Dockerfile"));
    assertThat(execute(unwritable, "buildrun.chart=false")).isFalse();
  }

  @Test
  void dockerJobWritesBaseAppAndCombinedImages() throws IOException {
    Path dir = generate(copyExample("docker"), "buildrun.chart=false");
    assertThat(read(dir, "docker/Dockerfile-base")).startsWith("FROM ");
    assertThat(read(dir, "docker/Dockerfile"))
        .contains("FROM demo-service-base", "EXPOSE 8080", "java\", \"-jar");
    assertThat(read(dir, "docker/Dockerfile-combine")).contains("EXPOSE 8080");
    // With chart=false no chart directory is created at all.
    assertThat(dir.resolve("chart")).doesNotExist();
  }

  @Test
  void gitlabJobBuildsTheCombinedImageAndDeploysTheChart() throws IOException {
    Path dir = generate(copyExample("gitlab"), "buildrun.gitlab=true");
    assertThat(read(dir, ".gitlab-ci.yml"))
        .contains(
            "-f docker/Dockerfile-combine",
            "cp chart/demo-service/values.yaml.template chart/demo-service/values.yaml",
            "helm upgrade --install demo-service chart/demo-service")
        .doesNotContain("Dockerfile-base");
  }

  @Test
  void withoutCombineGitlabBuildsBaseThenApp() throws IOException {
    Path dir =
        generate(copyExample("nocombine"), "buildrun.combine=false", "buildrun.gitlab=true");
    assertThat(dir.resolve("docker/Dockerfile-combine")).doesNotExist();
    assertThat(read(dir, ".gitlab-ci.yml"))
        .containsSubsequence(
            "-f docker/Dockerfile-base -t demo-service-base", "-f docker/Dockerfile -t")
        .doesNotContain("Dockerfile-combine");
  }
}
