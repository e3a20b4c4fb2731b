{{- define "${chartFolder}.name" -}}
{{ .Chart.Name }}
{{- end }}

{{- define "${chartFolder}.labels" -}}
app: {{ include "${chartFolder}.name" . }}
release: {{ .Release.Name }}
{{- end }}
