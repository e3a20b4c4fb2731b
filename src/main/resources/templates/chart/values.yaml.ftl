replicaCount: 1
image:
  repository: ${applicationName}
  tag: latest
  pullPolicy: IfNotPresent
<#if initDb>
initDb:
  args: []
</#if>
<#if initConfig>
initConfig:
  args: []
</#if>
application: {}
