apiVersion: v2
name: ${chartFolder}
description: Helm chart of ${applicationName}
version: 0.1.0
appVersion: "latest"
