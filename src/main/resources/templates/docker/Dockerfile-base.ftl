FROM eclipse-temurin:17-jre
WORKDIR /app
