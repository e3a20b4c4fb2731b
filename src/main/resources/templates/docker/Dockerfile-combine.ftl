FROM eclipse-temurin:17-jre
WORKDIR /app
COPY target/*.jar app.jar
EXPOSE ${serverPort}
ENTRYPOINT ["java", "-jar", "app.jar"]
