stages:
  - build
  - docker
  - deploy

build:
  stage: build
  image: maven:3-eclipse-temurin-17
  script:
    - mvn -B package
  artifacts:
    paths:
      - target/*.jar

docker:
  stage: docker
  image: docker:latest
  services:
    - docker:dind
  script:
    - docker login -u $CI_REGISTRY_USER -p $CI_REGISTRY_PASSWORD $CI_REGISTRY
<#if combine>
    - docker build -f docker/Dockerfile-combine -t $CI_REGISTRY_IMAGE/${applicationName}:$CI_COMMIT_SHORT_SHA .
<#else>
    - docker build -f docker/Dockerfile-base -t ${applicationName}-base .
    - docker build -f docker/Dockerfile -t $CI_REGISTRY_IMAGE/${applicationName}:$CI_COMMIT_SHORT_SHA .
</#if>
    - docker push $CI_REGISTRY_IMAGE/${applicationName}:$CI_COMMIT_SHORT_SHA

deploy:
  stage: deploy
  image: alpine/helm:latest
  script:
    - cp chart/${chartFolder}/values.yaml.template chart/${chartFolder}/values.yaml
    - helm upgrade --install ${applicationName} chart/${chartFolder} --set image.repository=$CI_REGISTRY_IMAGE/${applicationName} --set image.tag=$CI_COMMIT_SHORT_SHA
