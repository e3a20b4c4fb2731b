apiVersion: apps/v1
kind: Deployment
metadata:
  name: {{ include "${chartFolder}.name" . }}
  labels:
    {{- include "${chartFolder}.labels" . | nindent 4 }}
spec:
  replicas: {{ .Values.replicaCount }}
  selector:
    matchLabels:
      {{- include "${chartFolder}.labels" . | nindent 6 }}
  template:
    metadata:
      labels:
        {{- include "${chartFolder}.labels" . | nindent 8 }}
    spec:
<#if initConfig>
      initContainers:
        - name: init-config
          image: "{{ .Values.image.repository }}:{{ .Values.image.tag }}"
          imagePullPolicy: {{ .Values.image.pullPolicy }}
          args: {{ toJson .Values.initConfig.args }}
          env:
            {{- include "buildrunenv" . | nindent 12 }}
</#if>
      containers:
        - name: ${applicationName}
          image: "{{ .Values.image.repository }}:{{ .Values.image.tag }}"
          imagePullPolicy: {{ .Values.image.pullPolicy }}
          ports:
            - name: http
              containerPort: ${serverPort}
<#if managementServerPort??>
            - name: management
              containerPort: ${managementServerPort}
</#if>
          env:
            {{- include "buildrunenv" . | nindent 12 }}
