apiVersion: batch/v1
kind: Job
metadata:
  name: {{ include "${chartFolder}.name" . }}-init-db
  labels:
    {{- include "${chartFolder}.labels" . | nindent 4 }}
  annotations:
    "helm.sh/hook": pre-install,pre-upgrade
spec:
  template:
    spec:
      restartPolicy: Never
      containers:
        - name: init-db
          image: "{{ .Values.image.repository }}:{{ .Values.image.tag }}"
          imagePullPolicy: {{ .Values.image.pullPolicy }}
          args: {{ toJson .Values.initDb.args }}
          env:
            {{- include "buildrunenv" . | nindent 12 }}
