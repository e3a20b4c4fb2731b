FROM ${applicationName}-base
COPY target/*.jar app.jar
EXPOSE ${serverPort}
ENTRYPOINT ["java", "-jar", "app.jar"]
