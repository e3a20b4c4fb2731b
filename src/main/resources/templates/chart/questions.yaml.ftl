questions:
  - variable: image.repository
    label: Image repository
    type: string
    default: ${applicationName}
  - variable: image.tag
    label: Image tag
    type: string
    default: latest
  - variable: replicaCount
    label: Replicas
    type: int
    default: 1
